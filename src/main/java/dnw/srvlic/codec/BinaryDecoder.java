package dnw.srvlic.codec;

import org.apache.commons.codec.DecoderException;

/**
 * <p>
 * Defines a decoder that decodes a binary <code>byte</code> array into an a binary <code>byte</code> array.
 * </p>
 * The implementation details of the decode methods are left to the implementing class.
 * 
 */
public interface BinaryDecoder extends Decoder {

    /**
     * <p>
     * Decodes an array of <code>byte</code> into an array of <code>byte</code>.
     * </p>
     * 
     * @param source the <code>byte</code> array to decode
     * 
     * @return the decoded <code>byte</code> array
     * 
     * @throws DecoderException if the source array cannot be decoded
     */
    byte[] decode(byte[] source) throws DecoderException;

}
