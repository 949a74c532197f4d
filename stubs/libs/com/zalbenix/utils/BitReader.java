// Stand-in for an unserved package; hands on to com.iabtcf:iabtcf-decoder (com.iabtcf.utils.BitReader), which does all the reading.
package com.zalbenix.utils;

public class BitReader extends com.iabtcf.utils.BitReader {

    public BitReader(byte[] bytes) {
        super(bytes);
    }
}
