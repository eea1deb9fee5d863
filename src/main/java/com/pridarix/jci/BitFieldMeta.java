/*
 * Copies one annotated field's value between an object and a byte buffer using reflection,
 * following the layout the annotation gives (byte offset, bit range, byte swap, charset and string
 * options). The constructor copies those settings and rejects unsupported field types. setValue
 * encodes the field into the buffer, getValue decodes the buffer into the field, size reports how
 * many bytes the value occupies, and toString formats it for logs. Integer and boolean values live
 * in a big-endian 16-bit word at offset and are addressed by bit positions msb..lsb. Access and
 * bounds errors are caught and logged rather than thrown.
 */
package com.pridarix.jci;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

class BitFieldMeta {
    
    private final static String TAG = BitFieldMeta.class.getSimpleName(); 
    
    /**
     * Byte index in the buffer where this value starts; for bit fields it is the high byte of a
     * two-byte word.
     */
    public final int offset;
    /**
     * Byte count for byte[], String and String[] reads; zero, or a value past the buffer end,
     * means read to the end.
     */
    public final int len;
    /**
     * Highest bit of the field within the 16-bit word at offset, 0..15; bit 15 is the top bit of
     * data[offset].
     */
    public final int msb;
    public final int lsb;
    /**
     * Reverses byte order for shorts, strings and byte arrays, so little-endian data can be read
     * and written.
     */
    public final boolean swap;
    public final String charset;
    /**
     * When set, readStringArray joins two bytes into one hex entry instead of one entry per byte.
     */
    public final boolean word;
    /**
     * When set, readString keeps only every second byte after any swap, so two-byte characters
     * with a zero high byte become one byte each.
     */
    public final boolean utf8;
    public final Field field;
    
    BitFieldMeta(Field field, BitField bitField) throws IllegalArgumentException {
        this.field = field;
        this.offset = bitField.offset();
        this.len = bitField.len();
        this.msb = bitField.msb();
        this.lsb = bitField.lsb();
        this.swap = bitField.swap();
        this.charset = bitField.charset();
        this.word = bitField.word();
        this.utf8 = bitField.utf8();
        
        Class<?> type = field.getType();
        // Any other type fails here, so later methods only branch over these seven types.
        if (!(type == int.class || type == String.class || type == String[].class || type == byte[].class || type == boolean.class || type == byte.class || type == short.class)) {
            throw new IllegalArgumentException("Field type not supported");
        }
    }
    
    void setValue(byte[] data, Object obj) {
        Class<?> type = field.getType();
        try {
            if (type == int.class) {
                // int fields only change bits lsb..msb; the rest of the word keeps its current
                // buffer bits.
                writeInt(data, field.getInt(obj));
            } else if (type == boolean.class) {
                // Only msb is used to locate the bit when writing.
                setBit(data, field.getBoolean(obj));
            } else if (type == byte.class) {
                writeByte(data, field.getByte(obj));
            } else if (type == short.class) {
                writeShort(data, field.getShort(obj));
            } else if (type == byte[].class) {
                writeBytes(data, (byte[])field.get(obj));
            } else if (type == String.class) {
                writeString(data, (String)field.get(obj));
            }
        } catch (NullPointerException e) {
            // Drop out if unable to get field
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            // Drop out if unable to get field
            Log.w(TAG, "Write > " +field.getName()+ " >>> IndexOutOfBoundsException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            // Drop out if unable to get field
            e.printStackTrace();
        }
    }
    
    void getValue(byte[] data, Object obj) {
        Class<?> type = field.getType();
        try {
            if (type == int.class) {
                // Reads are not all symmetric with writes: booleans below are read through
                // readInt, so the whole msb..lsb range counts.
                field.setInt(obj, readInt(data));
            } else if (type == boolean.class) {
                field.setBoolean(obj, readInt(data) != 0);
            } else if (type==String[].class) {
                field.set(obj, readStringArray(data));
            } else if(type==String.class) {
                field.set(obj, readString(data));
            } else if (type == byte[].class) {
                field.set(obj, readBytes(data));
            } else if(type == byte.class) {
                field.setByte(obj, readByte(data));
            } else if(type == short.class) {
                field.setShort(obj, readShort(data));
            }
        } catch (NullPointerException e) {
            // Drop out if unable to get field
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            // Drop out if unable to get field
            Log.w(TAG, "Read > " +field.getName()+ " >>> IndexOutOfBoundsException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            // Drop out if unable to get field
            e.printStackTrace();
        }
    }
    
    /**
     * Arrays are shown as hex and other values through their own toString, giving for example
     * "\tevent >> (6, 0, 0) > 4660". A null field value throws NullPointerException, which is
     * caught so the "(null)" form is returned.
     */
    String toString(Object obj) {
        
    	try {
    		String fieldData;
    		if(field.getType() == String[].class) {
    			fieldData = JBUtils.stringArraytoHex((String[])field.get(obj), ' ');
    		}
    		else if(field.getType() == byte[].class) {
    			fieldData = JBUtils.FormatHex((byte[])field.get(obj), " ");
    		}
    		else {
	    		fieldData = field.get(obj).toString();
    		}
    		return String.format(
                "\t%s >> (%d, %d, %d) > %s", 
                field.getName(),
                this.offset,
                this.msb,
                this.lsb,
                fieldData);
    	}
    	catch (IllegalArgumentException e) {e.printStackTrace();} 
    	catch (IllegalAccessException e) {e.printStackTrace();}
    	catch (NullPointerException e) {}
    	
    	return String.format(
                "\t%s >> (%d, %d, %d) > %s", 
                field.getName(), 
                this.offset, 
                this.msb, 
                this.lsb, 
                "(null)");
    }
    
    /**
     * int, boolean and short take a two-byte word, byte takes one, and strings take their encoded
     * length in charset. A null array or string ends up in a catch, so the result is 0.
     */
    int size(Object obj) {
        int size = 0;
        Class<?> type = field.getType();
        try {
            if (type == int.class) {
                size = 2;
            } else if (type == boolean.class) {
                size = 2;
            } else if (type == String[].class) {
                String[] val = (String[]) field.get(obj);
                for (String str : val) {
                    size += size(str);
                }
            } else if (type == String.class) {
                String val = (String) field.get(obj);
                size = size(val);
            } else if (type == byte[].class) {
            	byte[] val = (byte[]) field.get(obj);
            	size =  val.length;
            } else if (type == byte.class) {
                size = 1;
            } else if (type == short.class) {
                size = 2;
            }
            return size;
        } catch (NullPointerException e) {
            // Drop out if unable to get field
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            // Drop out if unable to get field
            Log.w(TAG, "Size > " +field.getName()+ " >>> IndexOutOfBoundsException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            // Drop out if unable to get field
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            // Drop out if unable to get field
            e.printStackTrace();
        }
        return 0;
    }
    
    private int size(String str) throws UnsupportedEncodingException {
    	// Length of the encoded bytes, not the character count; two characters in a two-byte
    	// charset give 4.
    	byte[] strBytes = str.getBytes(this.charset);
		if(strBytes == null) {
    		return 0;
    	}
		else {
			return strBytes.length;
		}
    }
    
    /**
     * Returns null when offset is at or past the end. Otherwise len is clipped to what remains:
     * with 10 bytes and offset 6, len 0 or 8 gives 4 bytes and len 3 gives 3.
     */
    private byte[] readBytes(byte[] data) {
        
        byte[] bytes = null;
        
        if (this.offset >= data.length) return bytes;
        int len = this.len != 0 && this.len < (data.length - this.offset) ?
                  this.len : data.length - this.offset;
        bytes = new byte[len];
        System.arraycopy(data, this.offset, bytes, 0, len);
        
        return bytes;
    }
    
    private byte readByte(byte[] data) {
    	
        return data[this.offset];
    }
    
    private short readShort(byte[] data) {
        
    	// merge reads big-endian; with swap, bytes 0x34 0x12 become 0x3412 and then 0x1234.
    	short word = merge(data, this.offset);
        if ( this.swap ) {
            word = swap(word);
        }
        
        return word;
    }
    
    /**
     * Returns 0 when the bit range is invalid. Otherwise it keeps bits msb..lsb of the big-endian
     * word and shifts them down. For word 0xABCD, msb 11, lsb 4: the mask 0xFFF leaves 0xBCD, and
     * the shift by 4 gives 0xBC. The sign extension from merge's short result is cleared by the
     * mask.
     */
    private int readInt(byte[] data) {
        
        int value = 0;

        if ( this.msb < 16 && this.lsb < 16 && this.msb >= this.lsb ) {
            value = merge(data, this.offset);
            value &= (1 << ( this.msb + 1 )) - 1;
            value >>= this.lsb;
        }

        return value;
    }
    
    private String[] readStringArray(byte[] data) {
        
        // Same clipping as readBytes; if offset is past the end, len is negative, the loop never
        // runs, and the result is empty.
        int len = this.len != 0 && this.len < (data.length - this.offset) ?
                  this.len : data.length - this.offset;
        
        List<String> pairs = new ArrayList<String>();
        String pair = new String();
        
        for (int i=0; i<len; i++) {
            // With word, a new entry starts only at even i and is added only at odd i. So bytes
            // 0x0A 0xFF give ["0AFF"]; without word they give ["0A", "FF"].
            if ( (i % 2) == 0 || !this.word ) pair = new String();
            String hex = Integer.toHexString( ((int) data[this.offset + i] & 0xFF) ).toUpperCase();
            if ( hex.length() == 1 ) pair += "0";
            pair += hex;
            if ( (i % 2) != 0 || !this.word ) pairs.add(pair);
        }
        
        return pairs.toArray( new String[pairs.size()] );
    }
    
    private String readString(byte[] data) {
    	
        int len = this.len != 0 && this.len < (data.length - this.offset) ?
                  this.len : data.length - this.offset;
        // Thrown so getValue logs the field name instead of arraycopy failing with a less specific
        // message.
        if (len < 0) throw new IndexOutOfBoundsException("offset " + this.offset + " past end " + data.length);
        byte[] bytes;

        String str = null;
        bytes = new byte[len];
        System.arraycopy(data, this.offset, bytes, 0, len);
        // The swap must come before the utf8 step so that the byte kept from each pair is the one
        // meant.
        if ( this.swap ) {
            JBUtils.SwapBytesInPlace(bytes);
        }
        if ( this.utf8 ) {
            byte[] b = bytes;
            bytes = new byte[len/2];
            for ( int j=0; j<len; j+=2 ) {
                // Keeps b[1], b[3], ...; swapped bytes 00 41 00 42 become 41 42.
                bytes[j/2] = b[j+1];
            }
        }
        
        try {
        	// trim removes characters up to U+0020 at both ends, which includes zero padding.
        	str = new String(bytes, this.charset).trim();
		} 
        catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        return str;
    }
    
    /**
     * Bits 8..15 live in data[offset] and bits 0..7 in data[offset + 1]. msb 3 sets bit 3 of
     * data[offset + 1], and msb 10 sets bit 2 of data[offset]. Other bits are left as they are.
     */
    private void setBit(byte[] data, boolean bit){
    	
    	if(this.msb < 16 && this.lsb < 16 && this.msb >= this.lsb){
    		int byteOffset = this.offset + (this.msb < 8 ? 1 : 0);
    		int bitOffset = this.msb <= 7 ? this.msb : (this.msb - 8);
    		if(bit){
    			data[byteOffset] |= 1 << bitOffset;
    		}
    		else{
    			data[byteOffset] &= ~(1 << bitOffset);
    		}
    	}
    }
    
    /**
     * Read-modify-write of the big-endian word at offset. For msb 11, lsb 4 and value 0xBC:
     * bitcount 8, mask 0xFF, bits 0x0FF0 are cleared and 0xBC0 is ORed in. value is ORed without
     * masking, so callers must keep it within bitcount bits.
     */
    private void writeInt(byte[] data, int value) {
    	
        int word = ((int)(data[this.offset] & 0xFF) << 8) | 
                    (int)(data[this.offset + 1] & 0xFF);
        int bitcount = this.msb + 1 - this.lsb;
        int mask = (1 << bitcount) - 1;
        word &= ~(mask << this.lsb);
        word |= (value << this.lsb);
        data[this.offset] = (byte) (word >> 8);
        data[this.offset + 1] = (byte) (word & 0xFF);
    }
    
    private void writeByte(byte[] data, byte value){
    	
    	data[this.offset] = value;
    }
    
    /**
     * Mirror of readShort: 0x1234 is written as 12 34, or as 34 12 with swap.
     */
    private void writeShort(byte[] data, short word) {
        
    	
    	if (this.swap) {
            data[this.offset] = (byte) (word & 0xFF);
            data[this.offset + 1] = (byte) ((word >> 8) & 0xFF);            
        } 
        else {
            data[this.offset] = (byte) ((word >> 8) & 0xFF);
            data[this.offset + 1] = (byte) (word & 0xFF);
        }
    }
    
    /**
     * With swap, a copy of src is reversed, so the caller's array is left as it is. Nothing is written if
     * either array is null.
     */
    private void writeBytes(byte[] dest, byte[] src) {
        
        if ( dest != null && src != null ) {
            if (this.swap) {
                src = src.clone();
                JBUtils.SwapBytesInPlace(src);
            }

            // Copies all of src starting at offset, ignoring len. If src does not fit, arraycopy
            // throws, and setValue catches and logs it.
            System.arraycopy(src, 0, dest, this.offset, src.length);
        }
    }
    
    private void writeString(byte[] data, String str) {
    	 

		try {
			// Encoded bytes go through writeBytes, so swap applies to strings too. A null string
			// throws NullPointerException, which setValue catches.
			byte[] bytes = str.getBytes(this.charset);
			writeBytes(data, bytes);
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
  
    }
    /************************ Static Utilities ***************************/
    public static short merge(byte[] data, int offset) {

        int b1 = 0;
        int b2 = 0;
        
        if ( offset < data.length ) b1 = data[offset];
        if ( ++offset < data.length) b2 = data[offset];
        
        return (short) ( ((b1 & 0xFF) << 8) | 
                         (b2 & 0xFF) );
                
    }
    
    /**
     * Exchanges the low two bytes and drops any higher bits: 0x1234 gives 0x3412.
     */
    public static short swap(int word) {
        
        int b1 = word & 0xFF;
        int b2 = (word >> 8) & 0xFF;
        
        return (short) ( (b1 << 8) | 
                         (b2 << 0) );
    }
}
