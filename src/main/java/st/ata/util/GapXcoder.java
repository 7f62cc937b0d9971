package st.ata.util;

import java.util.BitSet;

/**
 * Encodes an ascending int array as its count followed by the gaps between ids. Each value uses
 * the Elias gamma or delta code, and the bits are packed into bytes.
 */
public class GapXcoder implements IntArrayXcoder
{
   /*

   the encode byte stream is:

   <numblocks> <blockid1> <blockid2-delta1> <blockid3-delta2>
   */
    public static int ELIAS_GAMMA= 0;
    public static int ELIAS_DELTA= 1;


    /**
     * The only constructor always overrides this default.
     */
    private int mType= ELIAS_DELTA;

    public GapXcoder (int type)
    {
       mType= type;
    }

    public byte[] encode (int[] blockids)
    {
       // Empty input yields zero bytes, not an encoded count of zero.
       if (blockids.length == 0)
       {
           return new byte[0];
       }

       int prevBlock= 0;

       // Only a size hint; the BitSet grows as bits are set.
       BitSet bs= new BitSet(blockids.length * 4);

       int offset= 0;

       //write out the length
       if (mType == ELIAS_DELTA)
       {
         offset= EliasDeltaEncode (blockids.length, bs, offset);
       }
       else
       {
         offset= EliasGammaEncode (blockids.length, bs, offset);
       }

       for (int i= 0; i < blockids.length; i++)
       {
           //write out each block id delta
           if (mType == ELIAS_DELTA)
           {
              // Ids are shifted up by one, so the first gap is blockids[0] + 1 and id 0 still
              // codes as 1, the smallest value either code takes. Ids must be strictly ascending
              // so every gap is at least 1. Example: {3, 5, 9} writes the gaps 4, 2, 4.
              offset= EliasDeltaEncode (blockids[i] + 1 - prevBlock, bs, offset);
           }
           else
           {
              offset= EliasGammaEncode (blockids[i] + 1 - prevBlock, bs, offset);
           }

           prevBlock= blockids[i] + 1;
       }

       // offset is now the number of bits written, and toByteArray packs exactly those.
       byte[] ba= toByteArray (new BitSetPointer(bs, offset));

       return ba;
    } //encode

    public int[] decode (byte[] input, int offset, int length)
    {
       BitSetPointer bsp= fromByteArray(input, offset, length);

       // length is reused to hold the stream length in bits: input bytes times 8, padding
       // included.
       length = bsp.mOffset; //keep reference to ending
       bsp.mOffset=0;

       int num= 0;

       if (mType == ELIAS_DELTA)
       {
          num= EliasDeltaDecode (bsp);
       }
       else
       {
          num= EliasGammaDecode (bsp);
       }

       if (num == 0 || length == 0) return new int[0];

       int[] ints= new int[num];

       int prevBlock= 0;

       for (int count= 0; count < num; count++)
       {
           assert bsp.mOffset < length : "offset:"+bsp.mOffset+"length:"+length;

           int next= 0;
           if (mType == ELIAS_DELTA)
           {
             next= EliasDeltaDecode (bsp);
           }
           else
           {
             next= EliasGammaDecode (bsp);
           }

           // Reverses the shift made in encode. The gaps 4, 2, 4 give 3, then 2 + 3 = 5, then 4 +
           // 5 = 9.
           if (count == 0)
           {
              ints[count]= next - 1;
              prevBlock= next - 1;
           }
           else
           {
              ints[count]= next + prevBlock;
              prevBlock= ints[count];
           }
       }

      return ints;
    } //decode

    /**
     * Encode x in the unary code
     *
     * @return new offset
     */
    public static int unaryEncode (int x, BitSet bs, int offset)
    {
       //set the leading 1's
       bs.set (offset, offset + x - 1 , true);
       //set the ending 0
       bs.set (offset + x - 1, false);

       return offset + x;
    } //unaryEncode


    /**
     * Encode x in a binary code of (log(x)+1) bits = logplus1
     *
     * @return new offset
     */
    public static int binaryEncode (int x, BitSet bs, int offset, int logplus1)
    {
       // Writes the low logplus1 bits of x, most significant first. For example, x = 5 with
       // logplus1 = 3 writes 101. With logplus1 = 0 nothing is written.
       int mask= 1 << (logplus1-1);
       int next= 0;

       for (int j=0; j < logplus1; j++)
       {
           if ((x & mask) != 0)
           {
             bs.set (offset + next);
             next++;
           }
           else
           {
             bs.set (offset + next, false);
             next++;
           }

           mask >>>= 1;
       }

       return offset+next;
   } //binaryEncode


    /**
     * x >= 1
     * The Elias Gamma code for x contains
     *
     * unaryEncode(log2(x) + 1), followed by
     * BinaryEncode(x - 2^log2(x), log2(x))
     *
     * @param x int
     * @param bs BitSet
     * @param offset int
     * @return next offset, after having written x.
     */
    public static int EliasGammaEncode (int x, BitSet bs, int offset)
    {
       // Example x = 5: log is 2, unary(3) writes 110, then the low 2 bits 01, giving 11001. x = 1
       // is the single bit 0.
       int log= log2(x);

       offset= unaryEncode (log+1, bs, offset);

       int sign= 1 << log;

       offset= binaryEncode (x - sign, bs, offset, log);

       return offset;
    } //EliaGammaEncode


    /**
     * x >= 1
     * The Elias Delta code for x contains
     *
     * EliasGammaEncode([1+log2(x)]), followed by
     * BinaryEncode(x - 2^log2(x), log2(x))
     *
     */
    public static int EliasDeltaEncode (int x, BitSet bs, int offset)
    {
       assert x > 0 : "x:"+x;

       int log= log2 (x);
       
       // Example x = 5: gamma(3) is 101, followed by the low 2 bits 01, giving 10101. x = 1 writes
       // only gamma(1), the single bit 0, which EliasDeltaDecode checks for first.
       offset= EliasGammaEncode (log+1, bs, offset);

       offset= binaryEncode (x - (1 << log), bs, offset, log);

       return offset;
    } //EliasDeltaEncode

    /**
     * Decode a unary code, starting from offset
     *
     * @param bs BitSet
     * @param offset int
     *
     * @return number of set bits before the first clear bit
     */
    public static int unaryDecode (BitSet bs, int offset)
    {
        // Counts the ones before the first zero, which is one less than the value unaryEncode was
        // given.
        int x= bs.nextClearBit (offset);

        return x-offset;
    } //unaryDecode


    /**
     * Decode y in length(y) bits
     *
     * @return number
     *
     */
    public static int binaryDecode (BitSetPointer bsp, int length)
    {
         int offset= bsp.mOffset;
         // Reads length + 1 bits, most significant first, and moves the pointer past them.
         int mask= 1 << length;
         int x= 0;

         for (int j=0; j < length+1; j++)
         {
             if (bsp.mBs.get (offset + j))
             {
                x |= mask;
             }
             else
             {
               bsp.mBs.set (offset + j, false);
             }

             mask = mask >>> 1;
         }

         bsp.mOffset += length+1;

         return x;
    } //binaryDecode


    /**
     * The Elias Gamma code for x contains
     *
     * unaryEncode(log(x) + 1), followed by
     * BinaryEncode(x - 2^log(x)) then decode to y
     *
     * @return x
     */
    public static int EliasGammaDecode (BitSetPointer bsp)
    {
       int offset= bsp.mOffset;
       int x=  unaryDecode (bsp.mBs, offset);

       offset += x + 1;
       bsp.mOffset= offset;

       // x ones mean x payload bits, read as length x - 1. With x = 0 nothing is read and the
       // result is 1. For example, 11001 decodes as 4 + 1 = 5.
       int y= binaryDecode (bsp, x-1);

       offset += x ;
       bsp.mOffset= offset;
       
       return (1 << x) + y;
    } //EliasGammaDecoce


    /**
     * The Elias Delta code for x contains
     *
     * EliasGammaEncode([1+log2(x)]), followed by
     * BinaryEncode(x - 2^log2(x), log2(x))
     *
     */
    public static int EliasDeltaDecode (BitSetPointer bsp)
    {
       // A leading 0 is the whole code for 1.
       if (bsp.mBs.get (bsp.mOffset) == false)
       {
         bsp.mOffset++;
         return 1;
       }

       int x= EliasGammaDecode (bsp) - 1;

       int y= binaryDecode (bsp, x-1);
       

       return (1 << x) + y;
    } //EliasDeltaDecoce

    /**
     * unpacks a bytearray into a bitstream
     *
     *
     * @param bytes byte[]
     * @param offset int
     * @param length int
     * @return BitSetPointer
     *
     */
    public static BitSetPointer fromByteArray (byte[] bytes, int offset, int length)
    {
       // Bit i comes from byte length - 1 - i/8, bit i%8, so bit 0 is the lowest bit of the last
       // byte. This mirrors toByteArray.
       BitSet bs= new BitSet ();

       for (int i= 0; i< length*8 ; i++)
       {
          if ( (bytes[offset+length - (i / 8) - 1] & (1 << (i % 8))) > 0)
          {
              bs.set (i);
          }
       }
       return new BitSetPointer (bs, length*8);
    }

    /**
     * packs the bitstream into a bytearray
     *
     * @param bsp BitSetPointer
     * @return byte[]
     *
     */
    public static byte[] toByteArray (BitSetPointer bsp)
    {
       // Always mOffset / 8 + 1 bytes, e.g. 13 bits give 2 bytes and 16 bits give 3. Bits that
       // were not written stay zero.
       byte[] bytes= new byte[bsp.mOffset / 8 + 1];
       for (int i= 0; i < bsp.mOffset; i++)
       {
         if (bsp.mBs.get (i))
         {
             bytes[bytes.length - (i / 8) - 1] |= 1 << (i % 8);
             
         }
       }

       return bytes;
    }

    /**
     * Computes the integer log2 of x
     */
    public static int log2 (int x)
    {
        // Returns the index of the highest set bit, e.g. log2(5) = 2 and log2(8) = 3. Both 0 and 1
        // give 0, and any negative x gives 31.
        int mask= 0x80000000;

        for (int j=0; j < 32; j++)
        {
          if ((x & mask) != 0)
          {
            return 32 - j - 1;
          }

          mask= mask >>> 1;
        }

        return 0;
    } //log2
}
