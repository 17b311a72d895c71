package com.evrerix.util;

import com.evrerix.io.DirectoryWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * A class that facilitates the loading of plugins. Plugins are JAR files
 * whose manifest contains a 'Plugin' section with the following properties:<br/>
 * <code>Plugin-Program: name of the program that this plugin is for</code><br/>
 * <code>Plugin-Class: name of the class to load</code><br/>
 * <br/>
 * Plugins can be loaded from a directory by calling
 * {@link #watchDirectory(File)}. The PluginLoader will cause any JAR files in
 * the directory to be examined for the required manifest properties, and the
 * specified class to be loaded as a plugin. (The class file must have a static
 * initialization block that does the appropriate registration work.)<br/>
 * <br/>
 * Not thread safe - do not allow multiple threads to call these methods
 * simultaneously on the same object.
 */
public class PluginLoader {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());
    
    /**
     * All the watchers we have used. If {@link #watchDirectory(File)} is called
     * multiple times, they will all be stored here.
     * 
     * When a watcher is added, the boolean flag is set false. When it finishes
     * its initial scan, its flag is set to true. The thread adding a watcher
     * waits on {@link #watchers} until that flag is true because it must
     * not return before its watcher has finished processing the directory.
     */
    final Map<DirectoryWatcher, Boolean> watchers =
        new Hashtable<DirectoryWatcher, Boolean>();
    
    /**
     * Our single listener instance, for use with the watchers.
     */
    private final MyDirectoryChangeListener directoryChangeListener
        = new MyDirectoryChangeListener();
    
    /** The program name; used to filter invalid plugins. */
    private String programName;
    
    /**
     * Create a PluginLoader with the given program name (see
     * {@link #programName}).
     * 
     * @param programName The program name.
     */
    public PluginLoader(String programName) {
        this.programName = programName;
    }
    
    /**
     * Watch the given directory for plugins, and also scan the directory right
     * now for any plugins that are already present.
     * 
     * This method will not return until the initial directory scan has been
     * completed.
     *   
     * @param directory The directory to watch.
     */
    public void watchDirectory(File directory) {
        // Checked before any watcher is created, so a bad path leaves nothing running.
        if(!directory.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + directory.getAbsolutePath());
        }
        
        // Use a filter, so we don't hear about non-jar files
        DirectoryWatcher watcher = new DirectoryWatcher(directory, ".*\\.jar$");
        
        // Set up our listener
        watcher.addDirectoryChangeListener(directoryChangeListener);
        
        // Set the thread as a daemon thread
        watcher.setDaemon(true);
        
        // The flag is stored before start(), so a scan that ends at once cannot be missed. wait()
        // releases this lock so directoryScanned can set the flag.
        synchronized(watchers) {
            // Mark it as unfinished
            watchers.put(watcher, false);
            
            // Start it
            watcher.start();
            
            // Wait for it to be finished
            while(!watchers.get(watcher)) {
                // Looped because notifyAll also wakes threads waiting on other watchers, and wait
                // can return spuriously. If this watcher never reports its scan, the method never
                // returns.
                try {
                    // On interrupt the watcher keeps running and stays in the map marked
                    // unfinished.
                    watchers.wait();
                }
                catch(InterruptedException ie) {
                    // Unexpected; wrap and throw
                    throw new InterruptedOperationException(ie);
                }
            }
        }
    }
    
    /**
     * Load the given file as a plugin, if it is a valid JAR, and has the
     * appropriate manifest properties.
     * 
     * @param f The JAR file.
     * @throws IOException If there is an I/O problem when reading the JAR
     *   file.
     * @throws ClassNotFoundException If the specified main class could not be
     *   loaded from the JAR file.
     * @throws Exception If the JAR is not a valid plugin.
     */
    public void loadPlugin(File f) throws IOException, ClassNotFoundException, Exception {
        // Each call makes a fresh class loader, so loading the same JAR again defines and
        // initializes its class again.
        logger.info("Attempting to load '" + f.getAbsolutePath() + "' as a plugin");
        
        Manifest manifest;
        
        // Get the manifest from the JAR file
        FileInputStream fis = new FileInputStream(f);
        try {
            // Only the manifest is read. Closing jis also closes fis, and closing fis again has no
            // effect.
            JarInputStream jis = new JarInputStream(fis);
            try {
                manifest = jis.getManifest();
            }
            finally {
                jis.close();
            }
        }
        finally {
            fis.close();
        }
        
        if(manifest == null) {
            // Not a plugin
            throw new Exception("Not a plugin: no manifest");
        }
        
        // Get the 'Plugin' section of the manifest
        Attributes pluginAttrs = manifest.getAttributes("Plugin");
        // This looks up a named section called "Plugin", not the main attributes. Properties
        // placed at the top of the manifest are not seen.
        if(pluginAttrs == null) {
            // Not a plugin
            throw new Exception("Not a plugin: no 'Plugin' section in manifest");
        }
        
        // Get the properties
        String programName = pluginAttrs.getValue("Plugin-Program");
        String mainClass = pluginAttrs.getValue("Plugin-Class");
        
        // Compared exactly, case included, with the constructor's name. The local variable hides
        // that field.
        if(programName == null) {
            // Not a plugin
            throw new Exception("Not a plugin: Missing 'Plugin-Program' property");
        } else if(!programName.equals(this.programName)) {
            // Not our plugin
            throw new Exception(String.format("Not a valid plugin: Program '%s' not recognized",
                                              programName));
        }
        
        if(mainClass == null) {
            // Not a plugin
            throw new Exception("Not a plugin: Missing 'Plugin-Class' property");
        }
        
        // Make sure we can load this class
        ClassLoader loader = URLClassLoader.newInstance(new URL[]{new URL("file:" + f.getAbsolutePath())},
                                                        Thread.currentThread().getContextClassLoader());
            
        // The new loader's parent is the calling thread's context loader. The debug text lists
        // each loader and its URLs, parent after child, e.g. "java.net.URLClassLoader
        // [file:/p/x.jar, ] => ...", and is built only when debug is on.
        if(logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            
            ClassLoader currentLoader = loader;
            
            while(currentLoader != null) {
                sb.append(currentLoader.getClass().getName());
                
                if(currentLoader instanceof URLClassLoader) {
                    sb.append(" [");
                    
                    for(URL u : ((URLClassLoader)currentLoader).getURLs()) {
                        sb.append(u.toString()).append(", ");
                    }
                    
                    sb.append("]");
                }
                
                sb.append(" => ");
                
                currentLoader = currentLoader.getParent();
            }
            
            logger.debug("Class loader hierarchy: " + sb.toString());
        }
        
        // Attempt to load the class
        Class.forName(mainClass, // Name of class to load
                      true, // Initialize it
                      loader); // From the JAR file
        
        // Reached only if the class and its static initializer ran without throwing. The
        // initializer is where the plugin registers itself.
        logger.info(String.format("Loaded plugin JAR '%s'", f.getAbsolutePath()));
    }
    
    /**
     * Our DirectoryChangeListener that we use with the directory watcher(s).
     */
    private class MyDirectoryChangeListener implements DirectoryWatcher.DirectoryChangeListener {
        @Override
        public void directoryChanged(DirectoryWatcher.DirectoryChangeEvent evt) {
            // Only new files trigger a load. Other change types are ignored, and already loaded
            // classes stay loaded.
            if(evt.getChangeType() == DirectoryWatcher.DirectoryChangeType.FileCreated) {
                // Loading a new plugin
                File file = evt.getChangedFile();
                
                // IOException and ClassNotFoundException are caught before Exception because they
                // are its subclasses. Failures are only logged, so the watcher carries on.
                try {
                    loadPlugin(file);
                }
                catch(IOException ie) {
                    logger.warn(String.format("Unable to read JAR file '%s'",
                                              file.getAbsolutePath()),
                                              ie);
                }
                catch(ClassNotFoundException cnfe) {
                    logger.error(String.format("Unable to load main class from plugin JAR '%s'",
                                               file.getAbsolutePath()),
                                               cnfe);
                }
                catch(Exception e) {
                    logger.info(String.format("Unable to load JAR '%s' as a plugin",
                                              file.getAbsolutePath()),
                                              e);
                }
            }
        }
        
        @Override
        public void directoryScanned(DirectoryWatcher source) {
            // notifyAll, since threads in watchDirectory may be waiting on different watchers and
            // each checks only its own flag.
            synchronized(watchers) {
                // Mark the watcher as finished
                watchers.put(source, true);
                
                // Notify any waiting threads, like watchDirectory
                watchers.notifyAll();
            }
        }
    }
}
