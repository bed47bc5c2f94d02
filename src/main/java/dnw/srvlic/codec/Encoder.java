package dnw.srvlic.codec;

import org.apache.commons.codec.EncoderException;

/**
 * <p>
 * Defines a common encoder interface for encoding an object into another object.
 * </p>
 * The implementation details of the encode method is left to the implementing class. Possible implementations could
 * treat the object as a bean and encode the java properties. Another implementation might look for a particular
 * interface to return an array of values from that could be used in the encoding.
 * 
 */
public interface Encoder {
	
	
    /**
     * Encodes source object into an object of the same type. The implementation defines the details 
     * of the encode algorithm. 
     * 
     * @param source Object to encode
     * @return an object of the same type
     * @throws EncoderException if the source object cannot be encoded
     */
    Object encode(Object source) throws EncoderException;

}
