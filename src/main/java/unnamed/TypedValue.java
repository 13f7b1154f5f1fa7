/*
 * Holds one value with a numeric id, a type code and the size of its encoded payload, and encodes
 * it as a little-endian record: 2 bytes of id, 1 byte of type, 4 bytes of length, then the
 * payload. The typed constructors fix code and size: 1 boolean, 2 byte, 3 short, 4 int, 5 long, 6
 * String, 7 byte array. isValidTypeSize checks a code and size pair against the same rules, and
 * typeName gives a label for logs.
 */
package unnamed;

import java.io.IOException;

public final class TypedValue {
	public final int id;
	public final int type;
	/**
	 * Payload length only; the 7-byte header is not included.
	 */
	public final int size;
	public final Object value;	
	
    private TypedValue(int id, int type, int size, Object value) {
    	this.id = id;
    	this.type = type;
    	this.size = size;
    	this.value = value;
	}
	
    public TypedValue(int id, boolean value) {
    	this(id, 1, 1, new Boolean(value));
    }
	
    public TypedValue(int id, byte value) {
    	this(id, 2, 1, new Byte(value));
    }
	
    public TypedValue(int id, short value) {
    	this(id, 3, 2, new Short(value));
    }
	
    public TypedValue(int id, int value) {
    	this(id, 4, 4, new Integer(value));
    }
	
    public TypedValue(int id, long value) {
    	this(id, 5, 8, new Long(value));
    }
	
    /**
     * Stores the array reference itself, so later changes to the array show in toBytes; a null
     * array throws at value.length.
     */
    public TypedValue(int id, byte[] value) {
    	this(id, 7, value.length, value);
    }
    
    /**
     * The size is the length of Utils.toUtfBytes output, or 0 if that conversion fails; toBytes
     * converts the string again.
     */
    public TypedValue(int id, String value) {
    	this.id = id;
    	this.type = 6;
    	byte[] bytes = null;
		try {
			bytes = Utils.toUtfBytes(value);
		} catch (IOException e) {
		}
		this.size = bytes != null ? bytes.length : 0;
    	this.value = value;
	}

	/**
	 * Fixed-size codes must match exactly. Codes 6 and 7 accept 0 to 524288 (512 * 1024) bytes,
	 * and unknown codes are rejected.
	 */
	public static boolean isValidTypeSize(int type, int size) {
		switch (type) {
			case 1: if (size != 1) return false; break;
			case 2: if (size != 1) return false; break;
			case 3: if (size != 2) return false; break;
			case 4: if (size != 4) return false; break;
			case 5: if (size != 8) return false; break;
			case 6:
			case 7:
				if (size < 0 || size > 512 * 1024) {
					return false;
				}
				break;
			default: return false;
		}			
		return true;
	}
	
	public static String typeName(int type) {
		switch(type) {
			case 1: return "Boolean";
			case 2: return "Byte";
			case 3: return "Short";
			case 4: return "Integer";
			case 5: return "Long";
			case 6: return "String";
			case 7: return "Byte Array";
			default: return "Unknown: " + type;
		}
	}	
    
    public final byte[] toBytes() {
    	byte[] value = null;
    	
    	switch (type) {
    		case 1:
    			value = new byte[1];
    			value[0] = ((Boolean)this.value).booleanValue() ? (byte) 1 : (byte) 0;
    			break;
    		case 2:
    			value = new byte[1];
    			value[0] = ((Byte)this.value).byteValue();
    			break;
    		case 3:
    			value = new byte[2];
    	        // The short is sign-extended to int, and the masks keep its low two bytes: -2
    	        // becomes 0xFFFFFFFE and is written as FE FF.
    	        int uInt = ((Short)this.value).shortValue();
    			value[0] = (byte)(uInt & 0xFF);
    			value[1] = (byte)((uInt & 0xFF00) >>> 8);
    			break;
    		case 4:
    			value = new byte[4];
    	        // Least significant byte first: 0x12345678 is written as 78 56 34 12.
    	        uInt = ((Integer)this.value).intValue();
    			value[0] = (byte)(uInt & 0xFF);
    			value[1] = (byte)((uInt & 0xFF00) >>> 8);
    			value[2] = (byte)((uInt & 0xFF0000) >>> 16);
    			value[3] = (byte)((uInt & 0xFF000000) >>> 24);
    			break;
    		case 5:
    			value = new byte[8];
    	        long uLong = ((Long)this.value).longValue();
    			value[0] = (byte)(uLong);
    			value[1] = (byte)(uLong >>> 8);
    			value[2] = (byte)(uLong >>> 16);
    			value[3] = (byte)(uLong >>> 24);
    			value[4] = (byte)(uLong >>> 32);
    			value[5] = (byte)(uLong >>> 40);
    			value[6] = (byte)(uLong >>> 48);
    			value[7] = (byte)(uLong >>> 56);
				break;
    		case 6:
				try {
					// If conversion fails, value stays null and toBytes returns null.
					value = Utils.toUtfBytes((String)this.value);
				} catch (Exception ex) {
		          	System.out.println("String->bytes:" + ex.toString());
		          	ex.printStackTrace();
				}
    			break;
    		case 7:
    			value = (byte[])this.value;
    			break;
    	}
    	
        byte[] network = null;
		// Only the low 16 bits of id are kept: 70000 (0x11170) becomes 70 11. The length is
		// little-endian: 300 becomes 2C 01 00 00.
		if (value != null) {
	    	int length = value.length;
	        network = new byte[7 + length];
	        network[0] = (byte)(id);
	        network[1] = (byte)(id >>> 8);
	        network[2] = (byte)(type);
	        network[3] = (byte)(length & 0xff);
	        network[4] = (byte)((length & 0xff00) >>> 8);
	        network[5] = (byte)((length & 0xff0000) >>> 16);
	        network[6] = (byte)((length & 0xff000000) >>> 24);
	        // The payload follows the 7-byte header unchanged.
	        for (int i=0; i<length; i++) {
	          network[7 + i] = value[i];
	        }
		}
		
        return network;
      }
}
