/*
 * Discovers plugin jars named like debug*.jar, in any case, inside one directory. Each jar gets
 * its own URLClassLoader and is indexed by the NAME entry in its META-INF/plugin.properties. Each
 * public call first runs refresh, which drops entries whose jar has vanished or changed since
 * loading and loads new or changed jars. executeDebugPlugin instantiates the jar's PLUGIN_CLASS,
 * initializes it with its properties and the repository, and returns the stream from execute.
 */
package st.ata.mc.applimpl;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import st.ata.mc.error.MailClientException;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class DebugPluginManager
{
    private static final String DEBUG_PROPERTIES = "META-INF/plugin.properties";

    private final File mDir;
    /**
     * mLoaders and mProps share the same NAME keys and are added and removed together.
     */
    private final HashMap mLoaders;
    private final HashMap mProps;
    private final Repository mRep;
    
    public DebugPluginManager(String dir, Repository rep)
    {
        mDir = new File(dir);
        mLoaders = new HashMap();
        mProps = new HashMap();
        mRep = rep;

    }

    private void refresh()
    {
        //Unload plugins whose jar files have been deleted or modified
        String[] keys = (String[])(mLoaders.keySet()
                .toArray(new String[mLoaders.size()]));
        Vector unmodified = new Vector();
        for(int i=0; i<keys.length; i++)
        {
            JarLoader loaders = (JarLoader)mLoaders.get(keys[i]);
            File f = loaders.getJarFile();
            // A jar whose modification time is later than when it was loaded is dropped here and,
            // since it is then absent from unmodified, reloaded by the loop below.
            if(!f.exists() || f.lastModified() > loaders.getTimeStamp())
            {
                mLoaders.remove(keys[i]);
                mProps.remove(keys[i]);
            }
            else
            {
                // Matched later by File.equals, which compares path names; both sides come from
                // listing the same directory, so their paths agree.
                unmodified.add(f);
            }
        }
        
        File[] files = mDir.listFiles(new FileFilter() 
        {
            public boolean accept(File path) 
            {
                String lowerName = path.getName().toLowerCase();
                return lowerName.startsWith("debug") &&
                       lowerName.endsWith(".jar");
            }
        });
        
        // listFiles returns null when the directory does not exist or cannot be read, leaving only
        // the entries that survived the pass above.
        if(files == null)
            return;
        
        for(int i=0; i<files.length; i++)
        {
            if(!unmodified.contains(files[i]))
            { //It may be new or modified
                try
                {
                    JarLoader loader = 
                        new JarLoader(files[i],ClassLoader.getSystemClassLoader());
                    Properties props = new Properties();
                    InputStream in = loader.getResourceAsStream(DEBUG_PROPERTIES);
                    // A jar without the properties file is skipped and never stored, so it is
                    // tried again on every refresh.
                    if(in == null)
                        continue;
                    props.load(in);
                    // If two jars share a NAME, the one handled later overwrites the earlier one
                    // in both maps.
                    mLoaders.put(props.getProperty("NAME"),
                                 loader);
                    mProps.put(props.getProperty("NAME"),
                            props);
                }
                catch(IOException ie)
                {
                    // An IOException here, including a malformed jar URL, skips only that jar; it
                    // is retried on the next refresh.
                    continue; //TODO where to put throw
                }

            }
        }
    }
    
    public AList[] getDebugPlugins()
    {
        refresh();
        // Builds one AList per loaded plugin, in the map's iteration order.
        AList[] result = new AList[mProps.size()];
        Iterator iter = mProps.entrySet().iterator();
        int i = 0;
        while(iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            AList l = new HashtableAList(); 
            l.importProperties((Properties)entry.getValue());
            result[i++] = l;
        }
        return result;
    }
    
    /**
     * An unknown name leaves props and loader null, and the resulting exception inside the try is
     * wrapped like any other failure as MailClientException code 1.
     */
    public InputStream executeDebugPlugin(String name, String[] argv)
    {
        refresh();
        JarLoader loader = (JarLoader)mLoaders.get(name);
        Properties props = (Properties)mProps.get(name);
        try
        {
            String clzName = props.getProperty("PLUGIN_CLASS");
            Class clz = loader.loadClass(clzName);
            // The plugin class needs an accessible no-argument constructor and must implement
            // DebugPlugin; otherwise the exception is wrapped as MailClientException code 1.
            DebugPlugin plugin = (DebugPlugin)clz.newInstance();
            plugin.initialize(props, mRep);
            return plugin.execute(argv); 
        }
        catch(Exception e)
        { //TODO log it somehow
            throw new MailClientException(1, e);
        }
    }

	/**
	 * Records the jar's modification time at construction, and refresh compares the file's current
	 * time against it.
	 */
	private static class JarLoader extends URLClassLoader
	{
	    private final long mModified;
	    private final File mFile;
	    
	    public JarLoader(File file, ClassLoader parent)
	        throws MalformedURLException
	    {
	        // Starts from an empty URL list and then adds the jar's URL, with the system class
	        // loader as parent.
	        super(new URL[0], parent);
	        addURL(file.toURL());
	        mFile = file;
	        mModified = mFile.lastModified();
	    }
	    
	    public long getTimeStamp()
	    {
	        return mModified;
	    }

	    public File getJarFile()
	    {
	        return mFile;
	    }
	    
	    protected void finalize() throws Throwable
	    {
	        System.out.println("JarLoader class: " + hashCode() 
	                + " was unloaded  from VM"); //Should be logging info level
	        super.finalize();
	    }


	}
	
	
	/**
	 * Lists the plugins in a fixed local directory with no repository, requests a garbage
	 * collection, and then runs one plugin by name.
	 */
	public static void main(String args[])
	{
	    DebugPluginManager man = new DebugPluginManager("D:/devuser/debugplugins", null);
	    AList[] dbs = man.getDebugPlugins();
	    for(int i=0; i<dbs.length; i++)
	    {
	        System.out.println(dbs[i]);
	    }
	    System.gc();
	    man.executeDebugPlugin("Testing plugin2", new String[0]);
	}
}
