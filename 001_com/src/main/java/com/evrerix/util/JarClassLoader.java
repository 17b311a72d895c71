package com.evrerix.util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.log4j.Logger;

/** A class loader that only works with classes already in a JAR. */
public class JarClassLoader extends ClassLoader {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());
    
    /** The classes we have seen. */
    private Map<String, ClassEntry> entries = new Hashtable<String, ClassEntry>();
    
    /**
     * Create a JarClassLoader using the class loader of this class as a parent,
     * and a JAR input stream as our data source.
     * 
     * @param source The data source to use.
     * @throws IOException Upon an I/O error.
     */
    public JarClassLoader(JarInputStream source) throws IOException {
        // The parent is whichever loader loaded JarClassLoader itself.
        this(JarClassLoader.class.getClassLoader(), source);
    }
    
    /**
     * Create a JarClassLoader using the given class loader, and a JAR input
     * stream as our data source.
     * 
     * @param parent The parent class loader.
     * @param source The data source to use.
     * @throws IOException Upon an I/O error.
     */
    public JarClassLoader(ClassLoader parent, JarInputStream source)
    throws IOException {
        super(parent);
        
        // Load up the JAR entries
        logger.debug("Scanning JAR for classes");
        
        JarEntry je;
        // The whole stream is consumed here, and each entry's bytes are stored before
        // getNextJarEntry moves past it. The stream is not closed here.
        while((je = source.getNextJarEntry()) != null) {
            // The suffix test ignores case. Entries that are not classes are skipped.
            if(je.getName().toLowerCase().endsWith(".class")) {
                // Entry is a class
                logger.debug(String.format("'%s' is a class", je.getName()));
                // Turns a path into a binary name: "com/x/Y$Z.class" becomes "com.x.Y$Z". A later
                // entry with the same name replaces an earlier one.
                String className = je.getName().replaceAll("\\/", ".");
                className = className.substring(0, className.length() - ".class".length());
                
                ClassEntry entry = new ClassEntry();
                entry.data = Utils.bytesToEOF(source);
                
                logger.debug(String.format("Putting class with name '%s' (originally '%s') into map",
                                           className,
                                           je.getName()));
                entries.put(className, entry);
            }
        }
    }
    
    /**
     * Get the names of all classes that this loader is aware of.
     * 
     * @return The names of all classes that this loader knows about.
     */
    public Set<String> getClassNames() {
        // Returns a copy, so callers may change it without affecting the loader.
        return new HashSet<String>(entries.keySet());
    }
    
    /**
     * The inherited loadClass asks the parent first, so a class the parent can also find is loaded
     * from there instead.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> result = null;
        ClassEntry entry = entries.get(name); // entries is threadsafe
        logger.debug("Trying to find class '" + name + "'");
        
        if(entry != null) {
            // Class is in this ClassLoader
            if(entry.cached != null) {
                // Result is cached
                logger.debug("Result '" + name + "' was cached, returning that");
                result = entry.cached;
            } else {
                // Try to define the class too
                logger.debug("Found class '" + name + "', trying to define it");
                // Defining the same name twice in one loader throws LinkageError, which is why the
                // cache is checked first.
                result = defineClass(name, entry.data, 0, entry.data.length);
                
                if(result != null) {
                    logger.debug("Class '" + name + "' defined, caching it");
                    
                    // Cache the class
                    entry.cached = result;
                    // After this the class is only available from cached.
                    entry.data = null; // Free up the data
                } else {
                    logger.warn("Unable to define class '" + name + "', bad binary data?");
                    throw new ClassNotFoundException("Unable to define class '" + name + "'");
                }
            }
        } else {
            logger.warn("Unable to locate class '" + name + "' in local store");
            throw new ClassNotFoundException("Unable to find class '" + name + "'");
        }
        
        return result;
    }
    
    /** Entry in the map for a class. */
    private static class ClassEntry {
        public byte[] data;
        public Class<?> cached;
    }
}
