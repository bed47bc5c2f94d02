package dnw.srvlic.codec;

import org.apache.commons.codec.EncoderException;

/**
 * <p>
 * Defines a common encoder interface for encoding an <code>Object</code> into an <code>byte</code> array
 * </p>
 * The implementation details of the encode method is left to the implementing class. Possible implementations could
 * treat the object as a bean and encode some named properties. Another implementation might look for a particular
 * interface to return an array of values from that could be used in the encoding.
 */
public interface BinaryEncoder extends Encoder {
	
    /**
     * Encodes the specified Java <code>Object</code> into a array of <code>byte</code>'s.
     * 
     * @param source the <code>byte</code> array to encode
     * 
     * @return an encoded <code>byte</code> array
     * 
     * @throws EncoderException if the object cannot be encoded successfully
     */
    byte[] encode(byte[] source) throws EncoderException;

}
