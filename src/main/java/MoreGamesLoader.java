import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Reads the "moregames" resource into the tables that SoundState and MoreGamesScreen read.
 * All numbers are big-endian, strings are DataInput UTF (2-byte length, then the bytes):
 *
 *   int P, then P products:   UTF name, int textA, int textB, int textC
 *   int G, then G groups:     int groupText, int S, then S times: UTF subName, int subText
 *   int L, then L languages:  byte present; if 1, P times: short altIndex, short altExtra
 *                             (-1 = no localized overlay icon for that product)
 *   int D, then D ints:       default text ids of the logo entry (1..3 are used)
 *   int E, then E entries:    int id, UTF labelA, UTF label
 *                             id is a product index, a group index with bit 31 set, or -1 for
 *                             the logo entry; a label of "NULL" means no link
 *   int mode
 *
 * Text ids are entries of text group 12. An empty or missing resource gives no entries.
 */
public final class MoreGamesLoader {
	public int[] ids = new int[0];
	/**
	 * Both fields start as the same empty array, and parse always leaves them the same array
	 * again.
	 */
	public int[] entries = ids;

	public String[] names;
	public int[] textsA;
	public int[] textsB;
	public int[] textsC;
	public int[] groupTexts;
	public int[][] subIds;
	public String[][] subNames;
	public short[][] altTable;
	public short[][] altExtras;
	public PackedText[] defaults;
	public String[] labelsA;
	public String[] labels;
	public int mode;

	// Scratch values of the entry being built by MoreGamesScreen.
	public int current;
	public int group;
	public int kind;
	public String icon;
	public String alt;
	public short altIndex;
	public short altExtra;
	public PackedText textA;
	public PackedText textB;
	public PackedText textC;
	public PackedText mainText;
	public int subCount;
	public PackedText[] subTexts;
	public String[] subImages;
	public String[] subUris;

	private byte[] data;

	public final void load(byte[] bytes) {
		this.data = bytes;
	}

	public final void setData(byte[] bytes) {
		load(bytes);
	}

	/**
	 * Parses the data given to load/setData. Data that ends early leaves no entries.
	 */
	public final void parse() {
		// ids is emptied first, so a failed parse leaves no entries. Tables read before the
		// failure keep their new contents.
		this.ids = new int[0];
		// Null or empty data leaves every table from an earlier parse as it was.
		if (this.data != null && this.data.length > 0) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
				int products = in.readInt();
				this.names = new String[products];
				this.textsA = new int[products];
				this.textsB = new int[products];
				this.textsC = new int[products];
				for (int i = 0; i < products; i++) {
					this.names[i] = in.readUTF();
					this.textsA[i] = in.readInt();
					this.textsB[i] = in.readInt();
					this.textsC[i] = in.readInt();
				}
				int groups = in.readInt();
				this.groupTexts = new int[groups];
				this.subIds = new int[groups][];
				this.subNames = new String[groups][];
				int largest = 0;
				for (int i = 0; i < groups; i++) {
					this.groupTexts[i] = in.readInt();
					int subs = in.readInt();
					this.subIds[i] = new int[subs];
					this.subNames[i] = new String[subs];
					for (int m = 0; m < subs; m++) {
						this.subNames[i][m] = in.readUTF();
						this.subIds[i][m] = in.readInt();
					}
					if (subs > largest) {
						largest = subs;
					}
				}
				// The scratch arrays fit the largest group, so any group's subentries fit. No
				// groups give empty arrays.
				this.subTexts = new PackedText[largest];
				this.subImages = new String[largest];
				this.subUris = new String[largest];
				int languages = in.readInt();
				// One row per language; the screen indexes it with GameGlobals.currentLanguage, so there
				// are at least as many rows as the header has languages.
				int rows = languages;
				// For example, 3 languages in the data and 5 language codes give 5 rows, the last
				// two null.
				if (GameGlobals.languageCodes != null && GameGlobals.languageCodes.length > rows) {
					rows = GameGlobals.languageCodes.length;
				}
				this.altTable = new short[rows][];
				this.altExtras = new short[rows][];
				for (int l = 0; l < languages; l++) {
					// A language whose byte is 0 keeps a null row.
					if (in.readByte() != 0) {
						this.altTable[l] = new short[products];
						this.altExtras[l] = new short[products];
						for (int i = 0; i < products; i++) {
							this.altTable[l][i] = in.readShort();
							this.altExtras[l][i] = in.readShort();
						}
					}
				}
				int defaultCount = in.readInt();
				// There are at least 4 slots, so indices 1 to 3 can be read. With D of 2, slots 2
				// and 3 stay null.
				this.defaults = new PackedText[Math.max(defaultCount, 4)];
				for (int i = 0; i < defaultCount; i++) {
					this.defaults[i] = RecordCache.getTextSlice(in.readInt());
				}
				int count = in.readInt();
				// Entries go into a local array and become ids only after mode is read, so data
				// cut off anywhere leaves no entries.
				int[] read = new int[count];
				this.labelsA = new String[count];
				this.labels = new String[count];
				for (int j = 0; j < count; j++) {
					read[j] = in.readInt();
					this.labelsA[j] = in.readUTF();
					this.labels[j] = in.readUTF();
				}
				this.mode = in.readInt();
				this.ids = read;
			} catch (Exception ex) {
				this.ids = new int[0];
			}
		}
		this.entries = this.ids;
	}

	public final void load() {
		parse();
	}
}
