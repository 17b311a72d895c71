package com.evrerix.fs.vfs;

import com.evrerix.fs.generic.FSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
   Represents a bundle of firmware files as a VFS. That is, a bundle of
   VFiles, each representing firmware for some processor. Can be
   reconstructed out of a raw stream to extract files.
   
 */
public class FirmwareBundle extends VirtualFS {
	// architectures/file types
	public static final int T_ARCH_NONE  = 48; //'0';
	/**
	 * The T_ARCH_* and T_FILE_* codes share one switch in translateUserType, so none of them may
	 * equal another, or equal FWB_MAGIC | V_1.
	 */
	public static final int T_ARCH_PPC   = 65; //'A';
	public static final int T_ARCH_ARM   = 66; //'B';
	public static final int T_ARCH_ARM9  = 67; //'C';
	
	public static final int T_FILE_NONE   = 99; //'c';
	public static final int T_FILE_IMAGEB = 1;
	public static final int T_FILE_IMAGE  = 2;
	public static final int T_FILE_IMAGE6 = 3;
	public static final int T_FILE_IMAGEC = 4;
	
	public static final int T_TYPE_VT_IPM     = 1001;
	public static final int T_TYPE_VT_UIPM    = 1002;
	public static final int T_TYPE_VT6_IPM    = 1003;
	public static final int T_TYPE_ST_IPM     = 1101;
	public static final int T_TYPE_ST6_IPM    = 1102;
	public static final int T_TYPE_ET_GT_ST_3 = 1201;
	public static final int T_TYPE_ST_GT_1210 = 1301;
	public static final int T_TYPE_MS         = 2000;
	
	private static final int V_1     = 1;
	/**
	 * The low byte is zero so the file version can be ORed in. For V_1 the root directory's user
	 * type is 0x46574201.
	 */
	private static final int FWB_MAGIC = 0x46574200;
	
	private int fileVersion;
	private int fwType;
	private String fwVersion;
	
	/**
	 * Reads a bundle from the stream. Only V_1 is accepted; any other leading int throws
	 * IOException before anything more is read.
	 */
	public FirmwareBundle(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		
		// A one-element array so the helper methods can add to the running byte count across
		// calls.
		int[] read = new int[] { 0 };
		
		fileVersion = din.readInt(); read[0] += 4;
		
		switch(fileVersion) {
			case V_1:
				readV1Bundle(din, read);
				break;
			
			default:
				throw new IOException("Unknown file version: " + fileVersion);
		}
	}
	
	public FirmwareBundle(byte[] data) throws IOException {
		this(new ByteArrayInputStream(data));
	}
	
	/**
	   Create a new firmware bundle that can be filled with data.
	   
	   @param fileVersion The file version of the resulting bundle.
	   @param fwType The firmware type and size. See the T_TYPE_* constants.
	   @param fwVersion The version of the firmware, arbitrary.
	 */
	public FirmwareBundle(int fileVersion, int fwType, String fwVersion) {
		this.fileVersion = fileVersion;
		this.fwType = fwType;
		this.fwVersion = fwVersion;
		
		// The root has an empty name, so getFWVendor returns "" for a new bundle. Its user type
		// carries the magic that readV1Bundle checks on load. fileVersion is not checked here;
		// toStream rejects anything but V_1.
		setRoot(new VFSObjectFactory().createDirectory("", FWB_MAGIC | fileVersion,
				"", null));
	}

	/**
	   Finds the first file that matches the specified type and architecture.
	   
	   @param arch The architecture type (T_ARCH_*).
	   @param fileType The type of the file (T_FILE_*).
	   @param archDir The file type string to match, or null for any.
	   
	   @return The found file. Null if no file was found matching the criteria.
	*/
	public VFile find(int arch, int fileType, String archDir) {
		// Find the architecture directory
		FSObject obj;
		VDirectory vd;
		
		// VFS type 2: directory
		obj = getRoot().find(T_DIR, arch, null, null);
		
		if (obj == null || !(obj instanceof VDirectory)) {
			return null;
		}
		
		vd = (VDirectory) obj;
		
		// Find the file of that type (VFS type 1: file)
		obj = vd.find(T_FILE, fileType, archDir, null);
		
		if (obj == null) {
			return null;
		}
		
		else if (obj instanceof VFile) {
			return (VFile) obj;
		}
		
		else if (obj instanceof VSymlink) {
			// A symlink is followed one level only. A target that is not a VFile makes this cast
			// throw ClassCastException.
			return (VFile) ((VSymlink) obj).getLinkTarget();
		}
		
		else {
			return null;
		}
	}
	
    /**
     * Layout: version int, then the V_1 body. written counts header bytes so tree offsets can be
     * computed from the start of the stream.
     */
    public void toStream(OutputStream out) throws IOException,
		IllegalArgumentException {
	    DataOutputStream dout = new DataOutputStream(out);
	    
	    int written = 0;
	    
	    dout.writeInt(fileVersion);
	    written += 4;
	    
	    if (fileVersion != V_1) {
		    throw new IOException("Unknown file version: " + fileVersion);
	    }
	    
	    writeV1Bundle(dout, written);
	    dout.flush();
    }
    
    /**
     * Returns the same bytes as toStream. Any IOException, such as an unknown file version, is
     * rethrown unchecked.
     */
    public byte[] getData() {
	    try {
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    toStream(new DataOutputStream(out));
		    return out.toByteArray();
	    }
	    
	    catch (IOException ioe) {
		    throw new RuntimeException("Unexpected IOException: " + ioe.getMessage(), ioe);
	    }
    }
	    
    public void dump(PrintStream out) {
	    out.println("Firmware Bundle version " + fileVersion);
	    out.println("  For " + getFWTypeAsString());
	    out.println("  Containing firmware version " + fwVersion);
	    getRoot().dump(out);
    }
    
    public int getFileVersion() {
	    return fileVersion;
    }
	
	/**
	   Gets the type of firmware contained within the bundle.
	   
	   @return The firmware type, normally one of the T_TYPE_* constants.
	 */
	public int getFWType() {
		return fwType;
	}
	
	/**
	   Gets the firmware type as a human-readable string.
	   
	   @return A human-readable name, or Unknown.
	 */
	public String getFWTypeAsString() {
		switch(fwType) {
			case T_TYPE_VT_IPM: return "VT-IPm";
			case T_TYPE_VT_UIPM: return "VT-uIPm";
			case T_TYPE_VT6_IPM: return "VT-IPm 6350";
			case T_TYPE_ST_IPM: return "ST-IPm";
			case T_TYPE_ST6_IPM: return "ST-IPm 6350";
            case T_TYPE_ET_GT_ST_3: return "ET-GT-ST-3";
            case T_TYPE_ST_GT_1210: return "ST-GT 1210";
            case T_TYPE_MS: return "Managed Switch";
			
			default: return "Unknown";
		}
	}
	
	/**
	   Gets the version of the firmware.
	   
	   @return The firmware version.
	 */
	public String getFWVersion() {
		return fwVersion;
	}
	
	/**
	   Gets the vendor stored in this bundle. This is the name of the root
	   directory in the archive.
	   
	   @return The vendor.
	 */
	public String getFWVendor() {
		return getRoot().getName();
	}
	
	/**
	 * Reads fields in the order writeV1Bundle writes them: type int, version string, tree. The
	 * magic is checked only after the tree is read, because the root exists only then.
	 */
	private void readV1Bundle(DataInputStream din, int[] read) throws IOException {
		fwType = din.readInt(); read[0] += 4;
		
		fwVersion = readString(din, read);
		
		readTree(din, read);
		
		if (getRoot().getVFSAttributes().getUserType() != (FWB_MAGIC | fileVersion)) {
			throw new IOException("Bundle magic number does not match");
		}
	}
	
	/**
	 * written is passed by value; only its value on entry, plus the header bytes added here,
	 * reaches calculateOffsets.
	 */
	private void writeV1Bundle(DataOutputStream dout, int written)
		throws IOException, IllegalArgumentException {
		
		dout.writeInt(fwType); written += 4;
		
		written += writeString(fwVersion, dout);
		
		// Offsets must be computed before writeTree. They start after 8 bytes of ints plus the
		// bytes writeString reports.
		calculateOffsets(getRoot(), written);
		
		writeTree(getRoot(), dout);
	}
	
	@Override
	public String translateUserType(int userType) {
		switch(userType) {
			case FWB_MAGIC | V_1: return "FWB1";
			
			case T_ARCH_NONE: return "None";
			case T_ARCH_PPC: return "PPC";
			case T_ARCH_ARM: return "ARM";
			case T_ARCH_ARM9: return "ARM9";
			
			case T_FILE_NONE: return "None";
			case T_FILE_IMAGEB: return "ImageB";
			case T_FILE_IMAGE: return "Image";
			case T_FILE_IMAGE6: return "Image6";
			case T_FILE_IMAGEC: return "ImageC";
			
			default: return "Unknown (" + userType + ")";
		}
	}
	
	/**
	 * Case-insensitive. "arm" and "arm7" both give T_ARCH_ARM, and any unknown name gives
	 * T_ARCH_NONE. A null argument throws NullPointerException.
	 */
	public static int stringToArch(String s) {
		String lcase = s.toLowerCase();
		
		if (lcase.equals("arm") || lcase.equals("arm7")) {
			return T_ARCH_ARM;
		}
		
		else if (lcase.equals("arm9")) {
			return T_ARCH_ARM9;
		}
		
		else if (lcase.equals("ppc")) {
			return T_ARCH_PPC;
		}
		
		else {
			return T_ARCH_NONE;
		}
	}
	
	/**
	 * Case-insensitive. "none" and every unrecognised name both return T_FILE_NONE, so the result
	 * cannot tell them apart.
	 */
	public static int stringToType(String s) {
		String lcase = s.toLowerCase();
		
		if (lcase.equals("none")) {
			return T_FILE_NONE;
		}
		
		else if (lcase.equals("imageb")) {
			return T_FILE_IMAGEB;
		}
		
		else if (lcase.equals("image")) {
			return T_FILE_IMAGE;
		}
		
		else if (lcase.equals("image6")) {
			return T_FILE_IMAGE6;
		}
		
		else if (lcase.equals("imagec")) {
			return T_FILE_IMAGEC;
		}
		
		else {
			return T_FILE_NONE;
		}
	}
	
	/**
       Gets an array of known arch types, such as ARM, PPC, etc. for use with
       the {@link #find find} method.
     
       @return An array of known arch types.
     */
    public static int[] getArchitectures() {
	    // T_ARCH_NONE is left out. A new array is returned on each call, so callers may modify it.
	    return new int[] {
		    T_ARCH_ARM,
		    T_ARCH_ARM9,
		    T_ARCH_PPC
	    };
    }
}
