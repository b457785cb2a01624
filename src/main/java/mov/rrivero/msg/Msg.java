/*
 * Implements a tagged binary message protocol where each message is an 8-byte header (tag, then
 * type) followed by a body specific to its type. Request classes (T…) take a fresh tag from a
 * shared counter, and reply classes (R…) copy the tag of the request they answer so the two can be
 * matched. readMsg reads the header, builds the subclass that matches the type code and lets it
 * read its own body. Each subclass's writeTo writes the header through super and then its fields,
 * in the same order its readFrom reads them back. Body strings are a little-endian 4-byte byte
 * count followed by UTF-8 bytes, and list counts, file sizes and dates are little-endian too.
 */
package mov.rrivero.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class Msg {
	/**
	 * Codes 0 to 4 are requests and 5 to 9 are replies; readMsg and toString each switch over the
	 * same codes, so a new kind of message has to be added to both.
	 */
	protected static final int TLOGIN=0, TDELETE=1, TLIST=2, TPOLICY=3,  TQUIT=4;
	protected static final int RLOGIN=5, ROK=6, RERR=7, RLIST=8, RINFO=9;

	/**
	 * Byte widths of the little-endian body fields; CHUNKSIZE caps the buffer that readString
	 * allocates for each read.
	 */
	private static final int INTSIZE=4;
	private static final int LONGSIZE=8;
	private static final int CHUNKSIZE=8192;

	private int tag;
	private int type;

	/**
	 * Last tag handed out; only newTag changes it, under the class lock, so two requests built at
	 * the same time still get distinct tags.
	 */
	protected static int taggen;

	public Msg(int tag, int type) {
		this.tag = tag;
		this.type = type;
	}

	public Msg() {
		this(0,0);
	}

	/**
	 * Increments before returning, so the first tag is 1 and 0 stays with the no-arg constructor;
	 * after Integer.MAX_VALUE calls the counter wraps to negative values.
	 */
	protected static synchronized int newTag() {
		taggen++;
		return taggen;
	}

	protected synchronized int getTag() {
		return tag;
	}

	//overriding the toString method of the object class
	public String toString() {
		String msgType;
		//convert int type to string type
		switch(type) {
		case TLOGIN:
			msgType="TLOGIN";
			break;
		case TDELETE:
			msgType="TDELETE";
			break;
		case TLIST:
			msgType="TLIST";
			break;
		case TPOLICY:
			msgType="TPOLICY";
			break;
		case TQUIT:
			msgType="TQUIT";
			break;
		case RLOGIN:
			msgType="RLOGIN";
			break;
		case ROK:
			msgType="ROK";
			break;
		case RERR:
			msgType="RERR";
			break;
		case RLIST:
			msgType="RLIST";
			break;
		case RINFO:
			msgType="RINFO";
			break;
		default:
			msgType="BUG!!";
			break;
		}
		
		return "tag: "+tag+" type "+msgType;
	}

	//marshall int to byte[]
	// this function transform each byte in a byte array
	protected byte[] marshallInt(int i) {
		// Least significant byte goes first, so 0x01020304 becomes {0x04, 0x03, 0x02, 0x01};
		// unmarshallInt reverses this.
		byte [] result = new byte[INTSIZE];
		result[3] = (byte) ((i >> 24) & 0xff);
		result[2] = (byte) ((i >> 16) & 0xff);
		result[1] = (byte) ((i >> 8) & 0xff);
		result[0] = (byte) (i & 0xff);
		return result;
	}
//do the same, byte to byte array
// for long type
	protected byte[] marshallLong(long l) {
		// Same little-endian layout over eight bytes: byte k holds bits 8k to 8k+7.
		byte [] result = new byte[LONGSIZE];
		result[7] = (byte) ((l >> 56) & 0xff);
		result[6] = (byte) ((l >> 48) & 0xff);
		result[5] = (byte) ((l >> 40) & 0xff);
		result[4] = (byte) ((l >> 32) & 0xff);
		result[3] = (byte) ((l >> 24) & 0xff);
		result[2] = (byte) ((l >> 16) & 0xff);
		result[1] = (byte) ((l >> 8) & 0xff);
		result[0] = (byte) (l & 0xff);
		return result;
	}

	//unmarshall byte[] to int
	protected int unmarshallInt (byte[] data) {
		// Little-endian to match marshallInt; an array shorter than four bytes makes getInt throw
		// BufferUnderflowException.
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return buf.getInt();
	}
	//unmarshall byte[] to long
	protected long unmarshallLong(byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return buf.getLong();
	}
	//read the message body
	protected abstract void readFrom(DataInputStream idata) throws IOException;

	protected String readString(DataInputStream idata) throws IOException {
		byte[] sizeS = new byte[INTSIZE];
		idata.readFully(sizeS);
		int size = unmarshallInt(sizeS);
		// A negative length from a corrupt stream is rejected before any buffer is allocated.
		if (size < 0) {
			throw new IOException("Bad string size " + size);
		}
		// Buffers are capped at CHUNKSIZE so a huge claimed length does not allocate everything up
		// front, and memory grows only as bytes arrive; a length of 20000 is read as 8192, 8192
		// and 3616. A length of 0 skips the loop and yields an empty string.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(size, CHUNKSIZE));
		byte[] chunk = new byte[Math.min(size, CHUNKSIZE)];
		int left = size;
		while (left > 0) {
			int n = Math.min(left, chunk.length);
			idata.readFully(chunk, 0, n);
			bytes.write(chunk, 0, n);
			left -= n;
		}
		return new String(bytes.toByteArray(),"UTF-8");
	}
	//write a msg

	public void writeTo(DataOutputStream odata) throws IOException {
		// The header uses DataOutputStream's big-endian ints, unlike the body fields; readMsg
		// reads it back with readInt to match.
		odata.writeInt(tag);
		odata.writeInt(type);
	}
	//write a string with UTF-8 codification
	protected void writeString(DataOutputStream odata, String s) throws IOException {
		// The prefix counts encoded bytes, not characters: "é" is sent with length 2.
		byte[] b = s.getBytes("UTF-8");
		byte[] sizeS = marshallInt(b.length);
		odata.write(sizeS,0,sizeS.length);
		odata.write(b,0,b.length);
	}
	//the next function read a message
	
	public static Msg readMsg(DataInputStream idata) throws IOException {
		Msg msg=null;

		// Tag and type are read before the subclass exists, so each readFrom starts right at its
		// body.
		int xtag = idata.readInt();
		int xtype = idata.readInt();
		switch (xtype) {
			case TLOGIN: 	msg= new TLogin(xtag);break;
			case TDELETE: 	msg= new TDelete(xtag);break;
			case TLIST: 	msg= new TList(xtag);break;
			case TPOLICY: 	msg= new TPolicy(xtag);break;
			case TQUIT: 	msg= new TQuit(xtag);break;
			case RLOGIN: 	msg= new RLogin(xtag);break;
			case ROK: 		msg= new ROk(xtag);break;
			case RERR: 		msg= new RErr(xtag);break;
			case RLIST: 	msg= new RList(xtag);break;
			case RINFO: 	msg= new RInfo(xtag);break;
			// An unknown type throws before any body bytes are read, leaving the stream just past
			// the header.
			default: throw new IOException("Bug Msg type!!" + xtype);
		}
		msg.readFrom(idata);
		return msg;
	}
	//handle T messages
	public static class TLogin extends Msg {
		private String email;
		private String pass;

		/* Constructors for the classes*/
		public TLogin(int xtag) {
			// Receiving side: email and pass stay null until readFrom fills them.
			super(xtag, TLOGIN); //super implicity an execution of a father constructor
		}
		
		public TLogin(String email, String pass) {
			// Sending side: each new request takes its own tag.
			super(Msg.newTag(), Msg.TLOGIN);
			this.email=email;
			this.pass=pass;
		}

		
		protected void readFrom(DataInputStream idata) throws IOException {
			// Email is read before pass; this order has to match writeTo.
			email=readString(idata);
			pass=readString(idata);
		}

		public void writeTo(DataOutputStream odata) throws IOException {
			super.writeTo(odata);
			writeString(odata,email);
			writeString(odata,pass);
		}

		public String getEmail() {
			return email;
		}

		public String getPass() {
			return pass;
		}
	}

	public static class TDelete extends Msg {
		private String name;

		public TDelete(int xtag) {
			super(xtag, Msg.TDELETE);
		}

		public TDelete(String name) {
			super(Msg.newTag(), Msg.TDELETE);
			this.name=name;
		}

		public String getName() {
			return name;
		}

		protected void readFrom(DataInputStream idata) throws IOException {
			name=readString(idata);
		}

		public void writeTo(DataOutputStream odata) throws IOException {
			super.writeTo(odata);
			writeString(odata,name);
		}

		public String toString() {
			return super.toString()+" name: "+name;
		}
	}

	public static class TList extends Msg {
		/**
		 * No body: only the 8-byte header travels on the wire.
		 */
		public TList(int xtag) {
			super(xtag, Msg.TLIST);
		}

		public TList() {
			super(Msg.newTag(), Msg.TLIST);
		}

		protected void readFrom(DataInputStream idata) {}

		public void writeTo(DataOutputStream odata) throws IOException {
			super.writeTo(odata);
		}
	}

	public static class TPolicy extends Msg {
		private String mode;

		public TPolicy(int xtag) {
			super(xtag, Msg.TPOLICY);
		}

		public TPolicy(String mode) {
			super(Msg.newTag(), Msg.TPOLICY);
			this.mode=mode;
		}

		public String getMode() {
			return mode;
		}

		protected void readFrom(DataInputStream idata) throws IOException {
			mode=readString(idata);
		}

		public void writeTo(DataOutputStream odata) throws IOException {
			super.writeTo(odata);
			writeString(odata,mode);
		}

		public String toString() {
			return super.toString()+" mode: "+mode;
		}
	}

	public static class TQuit extends Msg {
		/**
		 * Like TList, this message is made of its header alone.
		 */
		public TQuit(int xtag) {
			super(xtag, Msg.TQUIT);
		}

		public TQuit() {
			super(Msg.newTag(), Msg.TQUIT);
		}

		protected void readFrom(DataInputStream idata) {}

		public void writeTo(DataOutputStream odata) throws IOException {
			super.writeTo(odata);
		}
	}

	//RLogin class
	public static class RLogin  extends Msg {
		private String text;

		public RLogin(int xtag) {
			super(xtag, Msg.RLOGIN);
		}

		/**
		 * The reply reuses the request's tag instead of drawing a new one.
		 */
		public RLogin(Msg request, String text) {
			super(request.getTag(), Msg.RLOGIN);
			this.text=text;
		}

		protected void readFrom(DataInputStream idata) throws IOException {
			text=readString(idata);
		}

		public void writeTo(DataOutputStream odata) throws IOException {
			super.writeTo(odata);
			writeString(odata,text);
		}
	}

	public static class ROk  extends Msg {
		public ROk(int xtag) {
			super(xtag, Msg.ROK);
		}

		/**
		 * No body, and the inherited writeTo sends just the header; toString prints "ok" without
		 * the tag.
		 */
		public ROk(Msg request) {
			super(request.getTag(), Msg.ROK);
		}

		protected void readFrom(DataInputStream idata) {}
		public String toString() {
			return "ok";
		}
	}

	public static class RErr  extends Msg {
		private String err;

		public RErr(int xtag) {
			super(xtag, Msg.RERR);
		}

		/**
		 * err is written as a UTF-8 string, so it must not be null when writeTo runs.
		 */
		public RErr(Msg request, String err) {
			super(request.getTag(), Msg.RERR);
			this.err=err;
		}

		public String getErr() {
			return err;
		}

		protected void readFrom(DataInputStream idata) throws IOException {
			err=readString(idata);
		}

		public void writeTo(DataOutputStream odata) throws IOException {
			super.writeTo(odata);
			writeString(odata,err);
		}

		public String toString() {
			return super.toString()+" err: "+err;
		}
	}

	public static class RList  extends Msg {
		private String[] names;
		private int[] sizeFiles;
		private long[] dates;

		public RList(int xtag) {
			super(xtag, Msg.RLIST);
		}

		public RList(Msg request, String[] names, int[] sizeFiles, long[] dates) {
			super(request.getTag(), Msg.RLIST);
			this.names=names;
			this.sizeFiles=sizeFiles;
			this.dates=dates;
		}

		/**
		 * Date.setTime takes milliseconds, so dividing by 1,000,000 means each stored date is in
		 * nanoseconds: 1,700,000,000,000,000,000 becomes 1,700,000,000,000 ms. sizeFiles and dates
		 * must be at least as long as names.
		 */
		public String[] getList() {
			String[] result=new String[names.length];
			for (int i=0; i<names.length; i++) {
				Date date=new Date();
				date.setTime(dates[i]/1000000L);
				result[i]=(names[i]+" "+sizeFiles[i]+" bytes "+date);
			}
			return result;
		}

		protected void readFrom(DataInputStream idata) throws IOException {
			byte[] numFilesS=new byte[INTSIZE];
			idata.readFully(numFilesS);
			int numFiles=unmarshallInt(numFilesS);
			// A negative count from a corrupt stream is rejected before anything is read.
			if (numFiles < 0) {
				throw new IOException("Bad list size " + numFiles);
			}
			// Each entry is a string, a 4-byte size and an 8-byte date; they wait in lists and are
			// copied into the fields only after the loop, so a failed read leaves the fields
			// unassigned.
			List<String> nameList=new ArrayList<String>();
			List<Integer> sizeList=new ArrayList<Integer>();
			List<Long> dateList=new ArrayList<Long>();
			for(int i=0; i<numFiles; i++) {
				nameList.add(readString(idata));
				byte[] sizeFile = new byte[INTSIZE];
				idata.readFully(sizeFile);
				sizeList.add(unmarshallInt(sizeFile));
				byte[] date = new byte[LONGSIZE];
				idata.readFully(date);
				dateList.add(unmarshallLong(date));
			}
			names=new String[numFiles];
			sizeFiles=new int[numFiles];
			dates=new long[numFiles];
			for(int i=0; i<numFiles; i++) {
				names[i]=nameList.get(i);
				sizeFiles[i]=sizeList.get(i);
				dates[i]=dateList.get(i);
			}
		}

		public void writeTo(DataOutputStream odata) throws IOException {
			super.writeTo(odata);
			// The count comes from names.length alone, and sizeFiles and dates are indexed with
			// the same i.
			byte[] numFiles=marshallInt(names.length);
			odata.write(numFiles,0,numFiles.length);
			for(int i=0; i<names.length; i++) {
				writeString(odata,names[i]);
				byte[] sizeFile=marshallInt(sizeFiles[i]);
				odata.write(sizeFile,0,sizeFile.length);
				byte[] date=marshallLong(dates[i]);
				odata.write(date,0,date.length);
			}
		}

		public String toString() {
			return "Names: "+Arrays.toString(names)+" SizeFiles "+Arrays.toString(sizeFiles)+" dates "+Arrays.toString(dates);
		}
	}

	public static class RInfo  extends Msg {
		private String info;

		public RInfo(int xtag) {
			super(xtag, Msg.RINFO);
		}

		/**
		 * Copies the tag of the request it answers, like every reply.
		 */
		public RInfo(Msg request, String info) {
			super(request.getTag(), Msg.RINFO);
			this.info=info;
		}

		public String getInfo() {
			return info;
		}

		protected void readFrom(DataInputStream idata) throws IOException {
			info=readString(idata);
		}

		public void writeTo(DataOutputStream odata) throws IOException {
			super.writeTo(odata);
			writeString(odata,info);
		}

		public String toString() {
			return super.toString()+" info: "+info;
		}
	}
}
