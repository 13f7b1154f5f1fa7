package unnamed;

/** Decodes the property names kept in the code in ROT47. */
public final class StringCodec {
	public static String decode(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append((c >= 33 && c <= 126) ? (char) (33 + (c - 33 + 47) % 94) : c);
		}
		return sb.toString();
	}
}
