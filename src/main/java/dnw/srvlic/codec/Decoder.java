package dnw.srvlic.codec;

import org.apache.commons.codec.DecoderException;

/**
 * <p>
 * Defines a common decoder interface for decoding an object into another object.
 * </p>
 * The implementation details of the decode method is left to the implementing class. Possible implementations could
 * treat the object as a bean and decodes the java properties. Another implementation might look for a particular
 * interface to return an array of values from that could be used in the decoding.
 * 
 */
public interface Decoder {
	
	   /**
     * Decodes source object into an object of the same type. The implementation defines the details 
     * of the decode algorithm. 
     * 
     * @param source Object to decode
     * @return an object of the same type
     * @throws DecoderException if the source object cannot be decode
     */
    Object decode(Object source) throws DecoderException;
	
}
