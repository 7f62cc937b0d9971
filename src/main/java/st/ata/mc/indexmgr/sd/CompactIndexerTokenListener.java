package st.ata.mc.indexmgr.sd;

import java.io.IOException;

import st.ata.mc.indexmgr.TermExpander;
import st.ata.mc.term.Field;
import st.ata.mc.term.TermUtil;
import st.ata.mc.term.Token;
import st.ata.mc.term.TokenListener;
import st.ata.mc.term.TokenizerConstants;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * This listener listens for tokens and builds a SD index file. It knows how to take
 * in keywords (w/ or w/o field specifiers), u/l docid and returns a SD index file.
 *
 * @see SingleDocIndexFileWriter
 */
public class CompactIndexerTokenListener implements TokenListener, TokenizerConstants {
	
	private SingleDocIndexFileWriter writer;
	
	private final TermExpander mWildcardTree;
	
	private boolean mDocInprogress = false;
	private boolean mHeaderInprogress = false;
	/**
	 * Never reset, so it stays true across later documents handled by this listener.
	 */
	private boolean mBodySeen = false;

	// name of the field currently open, null outside of a field
	private Text mField = null;
	
	private int mFieldFingerprint = 0;
	
	private boolean mFieldKnown = false;
	
	private long mDocid;
	
	/**
	 * Constructor
	 * @param w writer receiving the posted fingerprints
	 * @param wildcardTree term expander every keyword is inserted into
	 */
	public CompactIndexerTokenListener(SingleDocIndexFileWriter w, TermExpander wildcardTree) {
		mWildcardTree = wildcardTree;
		writer = w;
	}

	public void accept(Token tok) throws IOException {
		
		switch(tok.type) {
		case 1: // open tag
			// start of document term
			if(tok.name.equals(DOCUMENT)) {
				// getting the uniq docid
				mDocid = Long.parseLong(tok.field2);
				writer.startNewDoc();				
				mDocInprogress = true;
				break;
			}			
			
			// Any tag other than the document tag is only valid between document open and close;
			// with assertions off nothing stops it.
			assert mDocInprogress;
			
			// start of header
			if(tok.name.equals(HEADER)) {
				mHeaderInprogress = true;
			}
			// start of body
			if(tok.name.equals(BODY)) {
				mBodySeen = true;
				break;
			}
			// start of some field (the header tag itself also ends up here)
			mField = new Text(tok.name.toString().toLowerCase());
			mFieldFingerprint = Field.fp(mField);
			mFieldKnown = Field.isKnown(mFieldFingerprint);			
		break;
		
		// Every close tag clears the open field, so keywords after a nested close and before the
		// next open see no field.
		case 2: // close tag
			// end of document
			if(tok.name.equals(DOCUMENT)) {
				// The docid stored at the matching open tag is handed to the writer here; a second
				// open before this close overwrites it.
				writer.endDoc(mDocid);
				mDocInprogress = false;
			}
			// end of header/field/body				
			else {
				assert mDocInprogress;
				
				// end of header
				if(tok.name.equals(HEADER)) {
					assert mHeaderInprogress; mHeaderInprogress = false;
				}
			}
			mField = null;
			
			// just a cleanup
			mFieldFingerprint = 0;
			mFieldKnown = false;
		break;
		
		case 3: // keyword
			assert mDocInprogress;
						
			// write keyword with field name associated
			// compute field independent fingerprint (well, it is field dependent but thats the way it is defined.. so its kind of NOT field dependent)
			int everywhereFP = TermUtil.fp(Field.FP_EVERYWHERE, tok.name);
			
			// FieldName = "*", which would have been caught without issues thus
			// leading to this FP. 
			// Thus, only one insertion into term expander
			mWildcardTree.insert(tok.name, everywhereFP);
						
			// if in header and field is associated
			if(mHeaderInprogress ) {
				assert mField != null;
				// post fp(field,keyword) 
				writer.post(TermUtil.fp(mFieldFingerprint, tok.name));
				
				// if field is a known field, then fp(*,keyword) will also be posted into jindex
				if(mFieldKnown) writer.post(everywhereFP);
			}  // not in header
			else if (!mHeaderInprogress){
				// if body is seen, then all the keywords will be indexed using fp(*,keyword), 
				// irrespective of whether it was in header or body
				if(mBodySeen) writer.post(everywhereFP);
			
				// else post fp(field,keyword)
				else {
					assert mField != null; assert mFieldKnown;					
					writer.post(TermUtil.fp(mFieldFingerprint, tok.name));
				}			
			}
			
		break;
		
		default:
			X.fail("Unexpected value from tokenizer.");
		}
	}

	public int accept(Token[] tokens, int count) throws IOException {
		// Only the first count tokens are read; count must not exceed tokens.length.
		for(int i=0; i<count; i++) {
			accept(tokens[i]);
		}

		return count;
	}
}
