package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.DocumentStoreDocuments;
import st.ata.mc.appl.Operation;

/** Keep track of all asynchronous operations.

    Keep a two-level map, as follows:

    + Keep track of all operations for each repository
    <pre>
    Map<Repository,Set<Operation>> mRepToOps;
    </pre>

    + Keep track of the Repository for each operation
    <pre>
    Map<Operation,Repository> mOps;
    </pre>
*/
class OperationPool
{
//------------------------------------------------------------------------------
//              Operation Pool Method(s)
//------------------------------------------------------------------------------

  /** Standard Constructor with reliance on default Callback */
  public OperationPool()
  {
    //Keep map from Repository to Set of Operations and vice-versa.
    mRepToOps = new HashMap<DocumentStore,Set<Operation>>();//map r to s of o
    // Invariant: each operation in a set of mRepToOps maps back to that store in mOps; operations
    // added without a store are in mOps only, with a null value.
    mOps = new HashMap<Operation,DocumentStore>();//map o to r

    //Set the default Callback from the ApplicationImpl
    mCallback = ApplicationImpl.mDefaultCallback;
  }

  /** Add an operation to the pool with an unknown Repository */
  public synchronized void add(Operation op)
  {
    if (LOGGER.isLoggable(Level.FINER))
    {
      LOGGER.finer("New operation: " + op.getContext());
    }
    //We do not know the Repository yet. We can put a null.
    mOps.put(op,null);

    //Tell somebody
    getCallback().newOperation(op);
  }

  /** Add an operation to the pool with Repository */
  public synchronized void add(Operation op, DocumentStore rep)
  {
    //Check for a previous Repository
    if (mOps.containsKey(op))
    {
      //Remove if the Repository is NOT null
      DocumentStore r = (DocumentStore) mOps.get(op);
      // A null store has no entry in mRepToOps to clean up; re-adding under another store moves
      // the operation, and an emptied set is dropped.
      if (r != null)
      {
        //Clean up previous Repository/Operation mapping
        Set<Operation> s = (Set<Operation>) mRepToOps.get(r);
        s.remove(op);
        if (s.size() == 0)
          mRepToOps.remove(r);
      }
    }

    //Remember the operation for the Repository
    mOps.put(op,rep);

    //Add the current operation to the hash list
    if (!mRepToOps.containsKey(rep))
    {
      //No Set<Operation> associated with the Repository:
      //create a HashSet and initialize it with the current operation
      Set<Operation> s = new HashSet<Operation>();
      s.add(op);
      // A null rep also becomes a key here, since HashMap accepts null keys.
      mRepToOps.put(rep,s);
    }
    else
    {
      //The Repository is a key in the hash list: get the Set<Operation>
      //associated and add the current operation to it
      Set<Operation> s = (Set<Operation>) mRepToOps.get(rep);
      // Only reached if a key maps to a null set; the new set is not stored in the map, so op is
      // then missing from mRepToOps.
      if (s == null)
      {
        s = new HashSet<Operation>();
      }
      s.add(op);
    }
    if (LOGGER.isLoggable(Level.FINER))
    {
      LOGGER.finer("New operation: " + op.getContext());
    }

    //Tell somebody
    getCallback().newOperation(op);
  }

  /** Remove all operations associated with a particular Repository */
  public synchronized void removeAll(DocumentStore rep)
  {
    //Get all operations for the Repository
    Set<Operation> s = (Set<Operation>) mRepToOps.get(rep);
    //Remove all operations
    if (s != null)
    {
      // Every operation of this store leaves mOps too, so operationCount() drops by the set size.
      Iterator it = s.iterator();
      while (it.hasNext())
      {
        mOps.remove(it.next());
      }
    }
    //And the Repository from the map
    mRepToOps.remove(rep);
  }

  /** @return the Operation[] associated with the Repository */
  public synchronized Operation[] getAllOperations(DocumentStore ds)
  {
    Set<Operation> s = (Set<Operation>) mRepToOps.get(ds);
    if (s == null)
    {
      if (LOGGER.isLoggable(Level.WARNING))
      {
        // ds must not be null here, or getPath() throws before the empty array is returned.
        LOGGER.warning("Unknown DocumentStore: "+ds.getPath());
      }
      return new Operation[]{};
    }
    return (Operation[]) s.toArray(new Operation[s.size()]);
  }

  /** Remove the operation */
  public synchronized void remove(Operation op)
  {
    //First, get the Repository, and then remove the operation
    DocumentStore r = (DocumentStore) mOps.get(op);
    // Removed even when not present; an empty set left in mRepToOps stays there, unlike in add().
    mOps.remove(op);

    if (r != null)
    {
      //Get the set of operations associated with the Repository
      Set<Operation> s = (Set<Operation>) mRepToOps.get(r);
      // s.remove(op) is not followed by removing an emptied set, so the store key can remain with
      // no operations.
      if (s != null)
        //And remove the operation from that set
        s.remove(op);
    }
  }

  /** Cancel all */
  public synchronized void cancelAll()
  {
    //Protect the caller from having the cancel call
    //remove a DocumentStore from the map on us
    Set<Operation> s = new HashSet<Operation>();
    // Keys are copied first because op.cancel() may call back into remove(), which would otherwise
    // change mOps during iteration.
    Iterator<Operation> it = mOps.keySet().iterator();
    while (it.hasNext())
    {
      s.add(it.next());
    }
    it = s.iterator();
    while (it.hasNext())
    {
      //Cancel every operation
      Operation op = (Operation) it.next();
      op.cancel();
    }
  }

  /** Set the callback object */
  public synchronized Callback setCallback(Callback cb)
  {
    // Returns the previous callback so a caller can restore it later.
    Callback result = mCallback;
    mCallback = cb;
    return result;
  }

  /** get the callback object */
  public synchronized Callback getCallback() { return mCallback; }

  /** Count of all operations for all archiveds */
  public synchronized int operationCount() { return mOps.keySet().size(); }

  /** @return true if both maps agree on the DocumentStore of every operation */
  public synchronized boolean zCheck()
  {
    Iterator<DocumentStore> stores = mRepToOps.keySet().iterator();
    while (stores.hasNext())
    {
      DocumentStore store = (DocumentStore) stores.next();
      Iterator<Operation> ops = ((Set<Operation>) mRepToOps.get(store)).iterator();
      while (ops.hasNext())
      {
        Operation op = (Operation) ops.next();
        // Compares by reference; a null store for an operation found in a set counts as a
        // mismatch.
        if (store != (DocumentStoreDocuments) mOps.get(op))
        {
          return false;
        }
      }
    }
    return true;
  }

//------------------------------------------------------------------------------
//                 Private Variables
//------------------------------------------------------------------------------

  //Keep track of all operations for each DocumentStore
  private Map<DocumentStore,Set<Operation>> mRepToOps;

  //Keep track of the DocumentStore for each operation
  private Map<Operation,DocumentStore> mOps;

  //The Observable to update the GUI
  private Callback mCallback;

//Logging for this class
  private static final Logger LOGGER =
    Logger.getLogger(OperationPool.class.getName());

}
