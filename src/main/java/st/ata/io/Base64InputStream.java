package st.ata.io;

import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream
extends
 InputStream
{
  public
  Base64InputStream(
    InputStream aInputStream
  )
  {
    this.mInputStream= aInputStream;
    this.mBuf= new byte[4096];
    // Starting both positions at the buffer length makes the first more() refill; a full buffer
    // there reads as "not at end of stream".
    this.mPos= this.mLast= this.mBuf.length;
  }

  private int
  tr(byte b)
  {
    //from RFC 3548
    //
    //0           A             16           Q             32           g             48           w
    //1           B             17           R             33           h             49           x
    //2           C             18           S             34           i             50           y
    //3           D             19           T             35           j             51           z
    //4           E             20           U             36           k             52           0
    //5           F             21           V             37           l             53           1
    //6           G             22           W             38           m             54           2
    //7           H             23           X             39           n             55           3
    //8           I             24           Y             40           o             56           4
    //9           J             25           Z             41           p             57           5
    //10          K             26           a             42           q             58           6
    //11          L             27           b             43           r             59           7
    //12          M             28           c             44           s             60           8
    //13          N             29           d             45           t             61           9
    //14          O             30           e             46           u             62           +
    //15          P             31           f             47           v             63           /         
    // 
    //    Value Encoding  Value Encoding  Value Encoding  Value Encoding
    //        0 A            17 R            34 i            51 z
    //        1 B            18 S            35 j            52 0
    //        2 C            19 T            36 k            53 1
    //        3 D            20 U            37 l            54 2
    //        4 E            21 V            38 m            55 3
    //        5 F            22 W            39 n            56 4
    //        6 G            23 X            40 o            57 5
    //        7 H            24 Y            41 p            58 6
    //        8 I            25 Z            42 q            59 7
    //        9 J            26 a            43 r            60 8
    //       10 K            27 b            44 s            61 9
    //       11 L            28 c            45 t            62 +
    //       12 M            29 d            46 u            63 /
    //       13 N            30 e            47 v
    //       14 O            31 f            48 w         ( pad ) =
    //       15 P            32 g            49 x
    //       16 Q            33 h            50 y

    
    return (b >= 'A' && b <= 'Z') ? b-'A' :
     (b >= 'a' && b <= 'z') ? b-'a'+26 :
     (b >= '0' && b <= '9') ? b-'0'+52 :
     (b == '+') ? 62 : 
     (b == '/') ? 63 : 
     (b == '=') ? -1 : -2
    ;
  }
  
  public int
  read()
  throws IOException
  {
    // mOutState counts the decoded bytes still waiting in mOut, highest byte first at bits 16-23.
    if (this.mOutState == 0 && ! this.more())
      return -1;
    
    int ret = (this.mOut >> 16) & 0xff;
    this.mOut <<= 8;
    --this.mOutState;
    return ret;
  }

  public int
  read(
    byte[] aBuffer,
    int aStart,
    int aLen
  )
  throws IOException
  {
    int pos = aStart;
    int end = pos + aLen;
    while (true) {
      if (pos < end && this.mOutState > 0) {
        --this.mOutState;
        aBuffer[pos++] = (byte) (this.mOut >> 16);
        this.mOut <<= 8;
        continue;
      }
      if (pos == end || ! this.more())
        return pos == aStart ? -1 : pos - aStart;
    }
  }
  
  private boolean
  more()
  throws IOException
  {
    this.mOut = 0;
    this.mOutState = 0;
    // A 24-bit group is filled with four 6-bit values, shifting by 18, 12, 6 and 0.
    int nShift = 18;
    while (true) {
      if (this.mPos < this.mLast) {
        int n = this.tr(this.mBuf[this.mPos++]);
        if (n >= 0) {
          // Any byte other than a Base64 character or '=' (tr gives -2) is skipped, so line breaks
          // in the input are ignored.
          this.mOut |= n << nShift;
          if (nShift == 0) {
            this.mOutState = 3;
            return true;
          }
          nShift -= 6;
        }
        else if (n == -1) {
          // Padding after two characters leaves one byte (nShift 6), after three leaves two
          // (nShift 0); padding at an earlier spot ends decoding.
          if (nShift > 6)
            return false;
          this.mOutState = nShift == 6 ? 1 : 2;
          return true;
        }
        // characters outside the alphabet are skipped
        continue;
      }
      // a partially filled buffer means the underlying stream is exhausted
      if (this.mLast != this.mBuf.length)
        return false;
      this.refill();
    }
  }

  private final void
  refill()
  throws IOException
  {
    // Moves unread bytes to the front before reading more from the source.
    if (this.mPos != this.mLast)
      System.arraycopy(this.mBuf, this.mPos, this.mBuf, 0, this.mLast - this.mPos);
    this.mLast -= this.mPos;
    this.mPos = 0;
    // Reads until the buffer is full, as a source may return fewer bytes before its end; a read of
    // 0 or -1 leaves mLast short of the buffer length, which more() takes as end of stream.
    int nRead;
    while (this.mLast < this.mBuf.length
        && (nRead = this.mInputStream.read(this.mBuf, this.mLast, this.mBuf.length - this.mLast)) > 0)
      this.mLast += nRead;
  }

  public void
  close()
  throws IOException
  {
    this.mInputStream.close();
  }
  
  private int mOut = 0;
  private int mOutState;
  private byte[] mBuf;
  private InputStream mInputStream;
  private int mPos;
  private int mLast;
}
