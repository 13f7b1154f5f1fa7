/*
 * Drives the recommend menu of the running game twice: a send with a number must show the sent
 * form and write one line to an outbox file, then a send with an empty number must show the failed
 * form and add nothing. The outbox path goes in through the "sms.outbox" system property, set
 * before the phone starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Recommend: a phone number, send: the SMS goes out through the WMA stand-in, then "sent"; a refused send shows "failed". */
public class RecommendTest {
	@Test
	public void recommendSendsTheSmsThenShowsSentAndARefusedSendShowsFailed() throws Exception {
		// The temp file is deleted at once, so it exists again only if a send writes to it.
		File outbox = File.createTempFile("sms-outbox", ".txt");
		outbox.delete();
		outbox.deleteOnExit();
		System.setProperty("sms.outbox", outbox.getPath());
		Phone.startToMenu();

		send("15551234");
		assertEquals(Strings.get("order_sended_title"), ((Form) GameLogic.getDisplay().getCurrent()).getTitle());
		List<String> lines = Files.readAllLines(outbox.toPath());
		// Exactly one line: one send, one record.
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).endsWith("\t15551234\t" + Strings.get("sms_text")));
		// Back must return to the game canvas, since the next choose casts the current screen to a
		// CustomList.
		Phone.command(Strings.get("back"));
		Phone.await("the menu", () -> GameLogic.getDisplay().getCurrent() == GameLogic.gameCanvas);

		send("");
		assertEquals(Strings.get("order_failed_title"), ((Form) GameLogic.getDisplay().getCurrent()).getTitle());
		// Still one line: the refused send wrote nothing.
		assertEquals(1, Files.readAllLines(outbox.toPath()).size());
	}

	private static void send(String number) {
		Phone.choose("recommend");
		Phone.await("the recommend form", () -> GameLogic.getDisplay().getCurrent() instanceof OrderForm);
		OrderForm form = (OrderForm) GameLogic.getDisplay().getCurrent();
		((TextField) form.get(1)).setString(number);
		Phone.command(Strings.get("send"));
		// Any form that opens with a Gauge is skipped, so the wait ends only on a result form.
		Phone.await("the result", () -> {
			Displayable d = GameLogic.getDisplay().getCurrent();
			return d instanceof Form && !(d instanceof OrderForm) && ((Form) d).size() > 0 && !(((Form) d).get(0) instanceof javax.microedition.lcdui.Gauge);
		});
	}
}
