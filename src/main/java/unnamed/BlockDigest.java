/*
 * Collects input into four-byte blocks and passes each full block to processBlock while counting
 * bytes. finish pads with a 0x80 byte and then zeros up to a block boundary, passes the bit length
 * to processLength, and calls finishBlock.
 */
package unnamed;

abstract public class BlockDigest {
	private byte[] buffer=new byte[4];
	private int bufferPos=0;
	private long byteCount;

	protected BlockDigest() {
	}

	public void update(byte b) {
		buffer[bufferPos++]=b;
		if(bufferPos==buffer.length) {
			processBlock(buffer,0);
			bufferPos=0;
		}
		byteCount+=1;
	}

	public void update(byte[] in,int inOff,int len) {
		while(bufferPos!=0 && len>0) {
			update(in[inOff]);
			inOff++;
			len--;
		}
		while(len>buffer.length) {
			processBlock(in,inOff);
			inOff+=buffer.length;
			len-=buffer.length;
			byteCount+=buffer.length;
		}
		while(len>0) {
			update(in[inOff]);
			inOff++;
			len--;
		}
	}

	public void finish() {
		// The length is taken before padding, so it covers only the message bytes; for example, 3
		// bytes give 24.
		long bitLength=(byteCount<<3);
		update((byte)128);
		while(bufferPos!=0) {
			update((byte)0);
		}
		processLength(bitLength);
		finishBlock();
	}

	public void reset() {
		byteCount=0;
		bufferPos=0;
		for(int i=0;i<buffer.length;i++) {
			buffer[i]=0;
		}
	}

	protected abstract void processBlock(byte[] message,int offset);

	protected abstract void processLength(long bitLength);

	protected abstract void finishBlock();
}
