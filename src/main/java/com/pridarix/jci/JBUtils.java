/*
 * Static byte and text helpers: byte-pair swapping, hex formatting and parsing, DOM-to-text
 * serialization, simple math and comparison, and two base classes for named enums. The helpers are
 * independent of each other, except that bytesToShortArray reuses BitFieldMeta.merge for
 * big-endian pairs.
 */
package com.pridarix.jci;

import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JBUtils {

	/**
	 * Returns a new array with each byte pair swapped, and copies an odd trailing byte unchanged:
	 * {1,2,3} gives {2,1,3}. null gives null.
	 */
	public static byte[] swab(byte[] buff)
	{
		byte[] ret=null;
		if(buff!=null)
		{
			ret=new byte[buff.length];
			for(int i=0;i+1<buff.length;i+=2)
			{
				ret[i]=buff[i+1];
				ret[i+1]=buff[i];
			}
			if((buff.length%2==1))
			{
				ret[ret.length-1]=buff[ret.length-1];
			}
		}
		return ret;		
	}

	/**
	 * Swaps pairs in the caller's array itself; a null array is ignored.
	 */
	public static void SwapBytesInPlace(byte[]  buff) {
		
		int len = 0;
		
		if ( buff != null ) {
			len = buff.length;
		}
		
		for ( int i=0; i<len; i+=2 ) {
			byte temp = buff[i];
			buff[i] = buff[i+1];
			buff[i+1] = temp;
		}
	}
	
	public static int ShortFromBytes(byte[] mtu_bytes) {
		// Big-endian unsigned value of the first two bytes, 0 to 65535.
		return (mtu_bytes[0] & 0xFF) << 8 | mtu_bytes[1] & 0xFF;
	}
		
	/**
	 * An odd-length source is padded with a zero before swapping, so {1,2,3} writes {2,1,0,3} at
	 * targetOffset. A null array or a negative offset writes nothing.
	 */
	public static void SwapBytesWithWordZeroPadding(byte[] targetBuffer, int targetOffset, byte[] srcBuffer) {
		
		if ( targetBuffer == null || targetOffset < 0 || srcBuffer == null ) {
			
			return;
		}
		
		byte[] swapBuffer = null;
		
		final int numSrcBytes = srcBuffer.length;
		
		if ( ( numSrcBytes & 1 ) != 0 ) {
			
			swapBuffer = new byte[numSrcBytes + 1];
			System.arraycopy(srcBuffer, 0, swapBuffer, 0, numSrcBytes);
			swapBuffer[numSrcBytes] = 0;
			
			swapBuffer = swab(swapBuffer);
		}
		else {
			
			swapBuffer = swab(srcBuffer);
		}
			
		System.arraycopy(swapBuffer, 0, targetBuffer, targetOffset, swapBuffer.length);
	}
	
	/**
	 * Lowercase two-digit hex with the separator only between bytes: {0x0A, 0xFF} with " " gives
	 * "0a ff". A null buffer gives "".
	 */
	public static String FormatHex(byte[]  buff, String seperator) {
		
		String ret = "";		
		
		if ( buff != null ) {
			
			for ( int i=0; i<buff.length; ++i ) {
				if( seperator != null ) {
					if( i!=0 ) {
						ret += seperator;
					}
				}				
				String hex = Integer.toHexString( ((int) buff[i] & 0xFF) );
				if ( hex.length() == 1 ) ret += "0";
				ret += hex;
				
			}
		}
		
		return ret;
	}
	
	public static String FormatHex(byte[]  buff, int len, String seperator) {
		
		String ret = "";
		
		if (buff != null) {
			
			// Formats only the first len bytes, so len must not exceed buff.length.
			for (int i = 0; i < len; i++) {
				if(seperator != null)
				{
					if( i != 0) {
						ret += seperator;
					}
				}
				String hex = Integer.toHexString( ((int) buff[i] & 0xFF) );
				if (hex.length() == 1){
					ret += "0";
				}
				ret += hex;
			}
		}
		return ret;
	}
	
	/**
	 * Builds the markup by recursion. Text nodes are appended raw, a document node adds an XML
	 * declaration, and an element becomes an opening tag with its attributes, its children and a
	 * closing tag. The tags carry extra spaces, as in <a  x="1" >.
	 */
	public static String getStringFromDomNode(Node node) throws IOException {
        
        String output = new String();
         
        if (node.getNodeType() == Node.TEXT_NODE ) {
            output += node.getNodeValue();
        } 
        else {
        
            if (node.getNodeType() != Node.DOCUMENT_NODE) {
            
                String attibs = new String();
                for (int k = 0; node.getAttributes() != null && k < node.getAttributes().getLength(); ++k ) {
                   attibs += " " + node.getAttributes().item(k).getNodeName() + "=\"" 
                       + node.getAttributes().item(k).getNodeValue()+"\" ";  
                   }
                output += "<" + node.getNodeName() + " " + attibs + ">";
                 
               } 
            else {
               output += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
               }
            NodeList child = node.getChildNodes();
            int len = child.getLength();
            for (int x = 0; x < len; x++)
            {
            Node childNode = child.item(x);
             output += getStringFromDomNode(childNode);
            }
  
            if (node.getNodeType() != Node.DOCUMENT_NODE) {
               output += "</" + node.getNodeName() + ">";
               }
        }
        
        return output;
   } 
	
	public static double MathUIntPow(double x, int za) {
		
		// A negative exponent gives 0.0 and zero gives 1.0; otherwise the result comes from
		// repeated multiplication, so x 2 and za 3 give 8.0.
		if(za < 0) {
			
			return(0.0);
		} 
		
		int i;
		
		double v = 1.0f; 
		for(i=0;i < za; ++i) {
			
			v=v*x;
		} 
	
		return(v);
	}
	
	public static boolean ArraysEquals(byte[] a1, byte[]  a2) {
		
		// A null argument gives false, even when both are null.
		if ( a1 != null && a2 != null && a1.length == a2.length) {
            		
			for(int i=0; i<a1.length; i++) {
				if ( a1[i] != a2[i] ) {
					return false;
				}
				
			}
			
			return true;
                }

		return false;
	}
	
	public static boolean CharacterIsWhiteSpace(char ch) {

		String s = new String();
		s+=ch;
		
		// Relies on String.trim, so any character up to U+0020, control characters included,
		// counts as whitespace.
		return s.trim().length()==0;
	}
	
	public abstract static class Enum {
		
		protected String m_name;
		
		@Override
		public String toString() {
			return m_name;
		}
	} 
	
	public abstract static class OrdinalEnum extends Enum {
		protected int m_ordinal;
		
		public int ordinal(){
			return m_ordinal;
		}
	}

	/**
	 * Expects an even number of hex digits, two per byte: "0AFF" gives {0x0A, (byte)0xFF}.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	public static String stringArraytoHex(String[] strArray, char delimiter)
	{
		String retVal = new String();
		if(strArray != null) {
			for(String str : strArray) {
				// Every entry is followed by the delimiter; the trim strips the trailing one only
				// when it is whitespace, so {"0A","FF"} with ' ' gives "0A FF".
				retVal = retVal + str + delimiter;
			}
			retVal = retVal.trim();
		}
		
		return retVal;
	}
	
	public static String shortArraytoHex(short[] array, char delimiter)
	{
		String retVal = new String();
		if(array != null) {
			for(short s : array) {
				// Four uppercase hex digits per value, with negative shorts shown unsigned: 0x12
				// gives "0012" and -1 gives "FFFF".
				retVal = retVal + String.format("%04X", s) + delimiter;
			}
			retVal = retVal.trim();
		}
		return retVal;
	}
	
	public static short[] bytesToShortArray(byte[] bytes) {
		short[] retVal = new short[0];
		if(bytes != null && bytes.length != 0) {
			// An odd trailing byte is dropped; a null or empty input gives an empty array.
			retVal = new short[bytes.length / 2];
			for(int i = 0; i < retVal.length; i++) {
				retVal[i] = BitFieldMeta.merge(bytes, i*2);
			}
		}
		return retVal;
	}
}
