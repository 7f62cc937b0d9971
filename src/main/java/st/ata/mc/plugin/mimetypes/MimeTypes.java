/*
 * Counts the MIME part types found in every stored mail message and reports the totals as
 * comma-separated text. execute() returns a readable stream at once, while a background Analyzer
 * thread writes into the paired output stream. The thread queries the repository for
 * message/rfc822 documents and walks each message's MIME tree down to its leaf parts. For each
 * leaf it tallies the media type, subtype, content encoding and filename extension in nested
 * sorted maps. Once the scan ends, it prints four reports from those maps and closes the stream.
 */
package st.ata.mc.plugin.mimetypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.Doc;
import st.ata.mc.doc.DocStream;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.plugin.BasicPlugin;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.plugin.PluginInputStream;
import st.ata.mc.plugin.PluginOutputStream;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.CaseFolderTokenListener;

public class MimeTypes extends BasicPlugin implements DebugPlugin {
   private static final Logger LOGGER = Logger.getLogger(MimeTypes.class.getName());
   
   /**
    * Reads the USAGE entry from mProps, the properties object inherited from BasicPlugin.
    */
   public String getUsage() {
      return mProps.getProperty("USAGE");
   }

   /**
    * argv is not read. The output stream is linked to the returned input stream before the thread
    * starts, so the caller can read report text as it is written instead of waiting for the whole
    * run.
    */
   public InputStream execute(String[] argv) {      
      PluginOutputStream pos = new PluginOutputStream();      
      PluginInputStream pis = new PluginInputStream(pos);
      new Analyzer(pos, mRep).start();
      
      return pis;
   }   

   /**
    * Each instance is used once. run() opens the output, scans every message, prints the reports
    * and closes the output in its finally block, even when something fails.
    */
   private static class Analyzer extends Thread {
      private PluginOutputStream mos;               
      private Repository mRep;

      /**
       * Held per run, so each execution starts empty and keeps its own tallies.
       */
      private final Map mTypes = new TreeMap();
      /**
       * Counts top-level messages, not their parts. It drives the progress markers and the final
       * "Processed N documents" line.
       */
      private int mDocCount = 0;
      
      private Analyzer(PluginOutputStream os, Repository myRep) {
         mos = os;
         mRep = myRep;         
      }
            
      /**
       * Parses the query with a case-folding token listener and compiles it against the
       * repository's index iterator. The iterator is closed in finally whether compiling succeeds
       * or not. A runtime error on close is only logged, so it does not replace the compiled
       * result or the exception already in flight. The method returns null if an
       * InterruptedException is raised.
       */
      private PostingStream getDocs(String query) throws IOException {
         LOGGER.info("MimeTypes query:" + query);
         ParsedQuery q = new ParsedQuery(query, new CaseFolderTokenListener(null));
         try {
            IndexIterator ii = mRep.getIndexes();
            try {
               return q.compile(ii);
            } finally {
               try {
                  ii.close();
               } catch (RuntimeException e) {
                  LOGGER.log(Level.SEVERE, "Error closing index iterator", e);
               }
            }
         } catch (InterruptedException e) {
            return null;
         }
      }

      private void scanForData(PrintStream out) throws IOException {
         out.print("Scanning...");
         out.flush();
         PostingStream ps = getDocs("doctype:\"message/rfc822\"");
         
         // get() returns the current document id and next() moves on to the following one.
         // Long.MIN_VALUE marks the end of the postings.
         long docid = ps.get();
         while (docid != Long.MIN_VALUE) {
            DocPlus dp;
            try {
               dp = mRep.makeDocPlus(docid, false);         
            } catch (UnknownDocumentException e) {
               // If the index names an id that the repository cannot resolve, the exception
               // returned by throwMCEShutdown is thrown. This ends the scan, and run() logs the
               // failure.
               throw e.throwMCEShutdown();
            }
            InputStream in = dp.getAsInputStream();
            CompoundDoc cd = new CompoundDoc(in);               
            
            getData(cd);
            
            // Closes the wrappers from the innermost outward: first the parsed message, then its
            // stream, then the repository handle.
            cd.close();
            in.close();
            dp.close();
            
            mDocCount++;
            // Prints a progress marker every 1000 messages and starts a new line every 10000, so
            // each full line holds ten markers ending with, for example, "10000.".
            if (mDocCount % 1000 == 0) {
               LOGGER.info("MimeTypes document count:" + mDocCount);
               out.print("" + mDocCount + ".");
               if (mDocCount % 10000 == 0) {
                  out.println();
               }
               out.flush();
            }               
                        
            docid = ps.next();
         }
         out.println();
         out.println();
         out.flush();
      }
      
      /**
       * Only leaf parts are tallied. Nested compound parts are walked recursively, and multipart
       * containers are never counted themselves. For example, a message whose body is
       * multipart/alternative holding text/plain and text/html adds two tallies, one for each text
       * part. A message that is not multipart is tallied once, using its own headers. Each body
       * part is closed after use.
       */
      private void getData(CompoundDoc cd) throws IOException {
         if (cd.isMultipart()) {
            DocStream docs = cd.getBodyParts();
            Doc doc;
            while ((doc = docs.nextDoc()) != null) {
               if (doc instanceof CompoundDoc) {
                  getData((CompoundDoc)doc);
               } else {                              
                  addData(doc);
               }
               doc.close();
            }            
         } else {
            addData(cd);
         }
      }
      
      private void addData(Doc doc) throws IOException {         
         String type = doc.getMediaType() != null ? doc.getMediaType().toString().toLowerCase().trim() : "";
         String subtype = doc.getMediaSubtype() != null ? doc.getMediaSubtype().toString().toLowerCase().trim() : ""; 
         String encoding = doc.getContentEncoding() != null ? doc.getContentEncoding().toString().toLowerCase().trim() : "";
         String filename = doc.getFilename() != null ? doc.getFilename().toString().toLowerCase().trim() : "<none>";         
         long size = -1;
                  
         addData(type, subtype, encoding, filename, size);         
      }
      
      /**
       * Holds one entry per distinct media type, with its subtypes kept in a TreeMap keyed by
       * subtype name so the reports list them alphabetically. Equality and hash depend on the type
       * name alone.
       */
      private class Type {
         private final String mType;
         private final Map mSubtypes = new TreeMap();
                  
         public Type(String type) {
            mType = type;            
         }

         public String getType() {
            return mType;
         }       
         
         /**
          * Creates the SubType the first time a subtype is seen under this type, then adds the
          * part's data to it.
          */
         public void addData(String subtype, String encoding, String filename, long size) {
            SubType subtypeO = (SubType)mSubtypes.get(subtype);
            if (subtypeO == null) {
               subtypeO = new SubType(this, subtype);
               mSubtypes.put(subtype, subtypeO);
            }
            subtypeO.addData(encoding, filename, size);
         }
         
         public int getSubTypeCount() {
            return mSubtypes.size();
         }
         
         public Iterator getSubTypeIterator() {
            return mSubtypes.entrySet().iterator();
         }
         
         public boolean equals(Object obj) {
            if (obj != null && obj.getClass().equals(getClass())) {
               Type type = (Type)obj;
               
               return mType.equals(type.getType());
            } else {
               return false;
            }
         }
         
         public int hashCode() {
            return mType.hashCode();
         }
      }
      
      /**
       * Each addData call raises mCount by one and also adds one to a single encoding entry and a
       * single extension entry. As a result, the encoding counts sum to mCount, and so do the
       * extension counts.
       */
      private class SubType {
         private final Type mType;
         private final String mSubType;                  
         private final Map mEncodingCounts = new TreeMap();
         private final Map mExtensionCounts = new TreeMap();
         private int mCount = 0;
         
         public SubType(Type type, String subtype) {
            mType = type;
            mSubType = subtype;
         }

         public String getType() {
            return mType.getType();
         }

         public String getSubType() {
            return mSubType;
         }
         
         public int getCount() {
            return mCount;
         }
         
         public Iterator getEncodingIterator() {
            return mEncodingCounts.entrySet().iterator();   
         }
         
         public Iterator getExtensionIterator() {
            return mExtensionCounts.entrySet().iterator();   
         }
                                    
         public void addData(String encoding, String filename, long size) {
            mCount++;                   
            
            addEncodingCount(encoding);
            addExtensionCount(filename);
         }
         
         /**
          * Integer objects cannot be changed, so the method stores a new Integer holding the
          * previous count plus one, starting from zero for a new encoding.
          */
         private void addEncodingCount(String encoding) {
            Integer count = (Integer)mEncodingCounts.get(encoding);
            if (count == null) {
               count = new Integer(0);
            }
            mEncodingCounts.put(encoding, new Integer(count.intValue()+1));
         }
         
         private void addExtensionCount(String filename) {
            int idx = filename.lastIndexOf('.');            
            
            String extension;
            if (filename.equals("<none>")) {
               extension = "<nofilename>";
            } else if (idx >= 0) {
               extension = filename.substring(idx);
            } else {
               extension = "<none>";
            }
            
            Integer count = (Integer)mExtensionCounts.get(extension);
            if (count == null) {
               count = new Integer(0);
            }
            mExtensionCounts.put(extension, new Integer(count.intValue()+1));
         }

         /**
          * Two subtypes are equal only if both the type and the subtype match. hashCode uses just
          * the subtype, which still agrees with equals because equal objects share their subtype.
          */
         public boolean equals(Object obj) {
            if (obj != null && obj.getClass().equals(getClass())) {
               SubType subtype =(SubType)obj;
               
               return getType().equals(subtype.getType()) &&
                      mSubType.equals(subtype.getSubType());
            } else {
               return false;
            }
         }
         
         public int hashCode() {
            return mSubType.hashCode();
         }         
      }      
      
      /**
       * Creates the Type the first time a media type is seen, then passes the rest of the data
       * down to it.
       */
      private void addData(String type, String subtype, String encoding, String filename, long size) throws IOException {         
         Type typeO = (Type)mTypes.get(type);         
         if (typeO == null) {
            typeO = new Type(type);
            mTypes.put(type, typeO);
         }
         
         typeO.addData(subtype, encoding, filename, size);         
      }      
      
      /**
       * Prints one line per type with the number of distinct subtypes and the total number of leaf
       * parts across them. For example, text/plain seen 5 times and text/html seen 3 times gives
       * "text,2,8".
       */
      private void printMimeTypes(PrintStream out) {
         out.println("MimeTypes (types: " + mTypes.size() + ")");
         out.println("--------------------------------");
         Iterator iter = mTypes.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry typeData = (Map.Entry)iter.next();
            String type = (String)typeData.getKey();
            Type typeO = (Type)typeData.getValue();
            int subtypeInstances = 0;                        
            
            Iterator iter2 = typeO.getSubTypeIterator();            
            while (iter2.hasNext()) {
               Map.Entry subData = (Map.Entry)iter2.next();
               SubType subtypeO = (SubType)subData.getValue();               
               int count = subtypeO.getCount();
               subtypeInstances += count;                  
            }
            
            out.println(type + "," + typeO.getSubTypeCount() + "," + subtypeInstances);
         }
         out.println();
         out.flush();
      }
      
      /**
       * Prints one line per type and subtype pair with its leaf-part count, sorted by type and
       * then by subtype.
       */
      private void printMimeSubTypes(PrintStream out) {
         out.println("MimeSubTypes");
         out.println("--------------------------------");
         Iterator iter = mTypes.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry typeData = (Map.Entry)iter.next();
            String type = (String)typeData.getKey();
            Type typeO = (Type)typeData.getValue();                                    
            
            Iterator iter2 = typeO.getSubTypeIterator();            
            while (iter2.hasNext()) {
               Map.Entry subData = (Map.Entry)iter2.next();
               String subtype = (String)subData.getKey();
               SubType subtypeO = (SubType)subData.getValue();               
               int count = subtypeO.getCount();                
            
               out.println(type + "," + subtype + "," + count);
            }
         }
         out.println();
         out.flush();
      }
      
      /**
       * Merges encoding counts from every subtype into a new sorted map so each encoding is
       * printed once. For example, base64 counted 3 times under image/png and 2 times under
       * application/pdf prints "base64,5".
       */
      private void printEncodings(PrintStream out) {
         out.println("MimeEncodings");
         out.println("--------------------------------");
         
         Map encMap = new TreeMap();   
         
         Iterator iter = mTypes.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry typeData = (Map.Entry)iter.next();            
            Type typeO = (Type)typeData.getValue();                                    
            
            Iterator iter2 = typeO.getSubTypeIterator();            
            while (iter2.hasNext()) {
               Map.Entry subData = (Map.Entry)iter2.next();
               SubType subtypeO = (SubType)subData.getValue();               

               Iterator iter3 = subtypeO.getEncodingIterator();               
               while (iter3.hasNext()) {
                  Map.Entry encData = (Map.Entry)iter3.next();   
                  String encoding = (String)encData.getKey();                  
                  Integer cnt = (Integer)encMap.get(encoding);
                  if (cnt == null) {
                     cnt = new Integer(0);
                  }                  
                  int count = ((Integer)encData.getValue()).intValue();                  
                  encMap.put(encoding, new Integer(count+cnt.intValue()));
               }
            }
         }         
         
         iter = encMap.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry data = (Map.Entry)iter.next();
            String encoding = (String)data.getKey();
            int count = ((Integer)data.getValue()).intValue();                                     
            out.println(encoding + "," + count);
         }         
         
         out.println();
         out.flush();
      }      
      
      /**
       * Prints the extension counts of each subtype separately, as lines of type, subtype,
       * extension and count, without merging them across subtypes.
       */
      private void printMimeSubTypeExtensions(PrintStream out) {
         out.println("MimeSubTypeExtensions");
         out.println("--------------------------------");
         Iterator iter = mTypes.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry typeData = (Map.Entry)iter.next();
            String type = (String)typeData.getKey();
            Type typeO = (Type)typeData.getValue();                                    
            
            Iterator iter2 = typeO.getSubTypeIterator();            
            while (iter2.hasNext()) {
               Map.Entry subData = (Map.Entry)iter2.next();
               String subtype = (String)subData.getKey();
               SubType subtypeO = (SubType)subData.getValue();               

               Iterator iter3 = subtypeO.getExtensionIterator();               
               while (iter3.hasNext()) {
                  Map.Entry extData = (Map.Entry)iter3.next();   
                  String extension = (String)extData.getKey();
                  int count = ((Integer)extData.getValue()).intValue();                                     

                  out.println(type + "," + subtype + "," + extension + "," + count);
               }
            }
         }         
         out.println();
         out.flush();
      }
      
      /**
       * The scan must finish before any report is printed, because the reports read the finished
       * tally maps. Any Throwable, including Errors, is logged and stops the remaining output. The
       * streams are still closed, so the reader reaches end-of-stream.
       */
      public void run() {
         LOGGER.info("MimeTypes starting");
         PrintStream out = null;

         try {
            // The stream is opened before it is wrapped or written to.
            mos.open();         
            out = new PrintStream(mos);
            
            out.println("MimeTypes starting");
            out.flush();
            
            scanForData(out);
            
            out.println("Processed " + mDocCount + " documents");
            out.println();
            printMimeTypes(out);
            printMimeSubTypes(out);
            printMimeSubTypeExtensions(out);
            printEncodings(out);
         } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Unable to run mimetypes plugin", e);
         } finally {
            LOGGER.info("MimeTypes done");
            if (out != null) {
               out.flush();
               out.close();
            }
            
            mos.close();
         }         
      }
   }
}
