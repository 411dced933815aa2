/*
 * Wraps an identifier as an immutable byte array plus a display string, with equality and hashing
 * taken from the bytes alone. A 16-byte array is a GUID, shown in the dashed hex template. A
 * string matching that template is parsed back to its 16 bytes. Any other string keeps its encoded
 * bytes, padded with a trailing zero when they number exactly 16.
 */
package vue.core.util;

import com.dorlera.util.StringUtil;

import java.io.Serializable;
import java.util.Arrays;

public final class
ScopedUID
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Byte count of a GUID; only arrays of exactly this length are treated as GUIDs.
     */
    public static final int SIZE = 16;
    
    private static final char   DLIM = '-';
    private static final char   HI = 'h';
    private static final char   LO = 'l';
    /**
     * Each h or l slot holds the high or low hex digit of one byte, so the 32 slots give 16 bytes,
     * and the dashes sit at offsets 8, 13, 18 and 23 of 36 characters.
     */
    private static final String TEMPLATE = "hlhlhlhl-hlhl-hlhl-hlhl-hlhlhlhlhlhl";

	
    private final String	ident;
    private final byte[]	idBytes;
    private final boolean isGUID;
    private final int		hash;
    
    /**
     * Construct a local identifier.  An exception is thrown if
     * the identifier is null or empty.
     */
    public
    ScopedUID(byte[] id) {
	if(id == null)
	    throw new IllegalArgumentException("Null: id.");
	else if(id.length == 0)
	    throw new IllegalArgumentException("Empty id.");
	else {
	    // Length alone decides GUID status here; the text is then rebuilt from the bytes.
	    this.isGUID = (id.length == SIZE);
	    this.idBytes = id.clone();
	    // A 17-byte array ending in zero is the padded form made by the String constructor, so the
	    // pad byte is left out of the text.
	    if (this.isGUID)
	    	this.ident = guidBytesToString(this.idBytes);
	    else if (id.length == SIZE + 1 && id[SIZE] == 0)
	    	this.ident =  new String(this.idBytes,0,SIZE);
	    else
	    	this.ident =  new String(this.idBytes);
	    // The hash is cached once, which holds because the bytes are a private copy that is never
	    // handed out directly.
	    this.hash = Arrays.hashCode(this.idBytes);
	}
    }

    /**
     * Construct a local identifier.  An exception is thrown if the
     * identifier is null or empty.
     */
    public
    ScopedUID(String id) {
	boolean guid;
	byte[] ba;
	if(id == null)
	    throw new IllegalArgumentException("Null: id.");
	else if(id.length() == 0)
	    throw new IllegalArgumentException("Empty id.");
	// Any string failing the template check, for example one of the wrong length or with a non-hex
	// digit, falls back to its default-charset bytes.
	try {
	    ba = guidStringToBytes(id);
	    guid = true;
	} catch(final IllegalArgumentException e) {
	    ba = id.getBytes();
	    guid = false;
	}
	this.ident = id;
	this.isGUID = guid;
	// a 16-byte non-GUID id gets a trailing zero so it is not taken for a GUID
	if (ba.length == SIZE && !this.isGUID) {
		this.idBytes = new byte[SIZE + 1];
    System.arraycopy(ba,0,this.idBytes,0,SIZE);
    this.idBytes[SIZE] = 0;
	} else {
		this.idBytes = ba;
	}
	this.hash = Arrays.hashCode(this.idBytes);
    }

    public boolean
    equals(Object o) {
	// Only the bytes are compared, so GUID strings differing only in letter case are equal even
	// though their toString values differ.
	return (o == this
		|| (o != null
		    && getClass() == o.getClass()
                    && Arrays.equals(idBytes, ((ScopedUID)o).idBytes)));
    }

    /**
     * Get the underlying byte array.
     */
    public byte[]
    getBytes() {
	// A copy is returned so callers cannot change the bytes behind the cached hash.
	return idBytes.clone();
    }

    private static String
    guidBytesToString(byte[] guid) {
	// The hex digits from StringUtil.toHex are uppercased and dealt into the template's h and l
	// slots in order, with dashes copied as they stand.
	final char[] hex = StringUtil.toHex(guid).toUpperCase().toCharArray();
	final char[] s = new char[TEMPLATE.length()];
	int xHex = 0;

	for(int xTemplate = 0, limit = s.length; xTemplate < limit; ++xTemplate) {
	    final char t = TEMPLATE.charAt(xTemplate);
			
	    s[xTemplate] = (t == DLIM ? DLIM : hex[xHex++]);
	}
	return new String(s);
    }

    private static byte[]
    guidStringToBytes(String guid) {
	if(guid == null || guid.length() != TEMPLATE.length())
	    throw new IllegalArgumentException("Not a GUID: \"" + guid + "\".");
	else {
	    final byte[] data = new byte[SIZE];
	    int xData = 0;

	    for(int xGUID = 0, limit = TEMPLATE.length(); xGUID < limit; ++xGUID) {
		final char c = guid.charAt(xGUID);
		final char t = TEMPLATE.charAt(xGUID);

		switch(t) {
		// An h slot sets the byte's top four bits, and the following l slot adds the low four and
		// moves on; for example "7F" gives 0x70 and then 0x7F.
		case HI:
		case LO:
		    // Character.digit accepts both letter cases, so parsing is case-insensitive.
		    final int nybble = Character.digit(c, 16);

		    if(nybble < 0)
			throw new IllegalArgumentException("Character at offset " + xGUID + " in \"" + guid + "\" is not a hexadecimal digit.");
		    else if(t == HI)
			data[xData] = (byte)(nybble << 4);
		    else
			data[xData++] += (byte)nybble;
		    break;
		case DLIM:
		    if(c != t)
			throw new IllegalArgumentException("Missing delimiter at offset " + xGUID + " in \"" + guid + "\".");
		    break;
		default:
		    // Reached only if TEMPLATE holds a character other than h, l or a dash.
		    throw new IllegalArgumentException("Template contains bad character: \"" + TEMPLATE + "\".");
		}
	    }
	    return data;
	}
    }

    public int
    hashCode() {
	return hash;
    }

    public String
    toString() {
		return ident;
    }
}
