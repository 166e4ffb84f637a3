/* Stands in for JIRA's database-backed "ofbiz" property sets: one file a property set under the JIRA home folder. */
package jira.standin;

import com.opensymphony.module.propertyset.PropertyImplementationException;
import com.opensymphony.module.propertyset.memory.SerializablePropertySet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/** A memory property set for one entityName and entityId, read from its file when made and written after each change. */
public class FilePropertySet extends SerializablePropertySet {
    private File file;

    @Override
    public void init(Map config, Map args) {
        super.init(config, args);
        file = new File(System.getProperty("jira.home", "jira-home"), args.get("entityName") + "-" + args.get("entityId"));
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                getMap().putAll((Map) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                throw new PropertyImplementationException("Cannot read " + file, e);
            }
        }
    }

    @Override
    protected synchronized void setImpl(int type, String key, Object value) {
        super.setImpl(type, key, value);
        save();
    }

    @Override
    public synchronized void remove(String key) {
        super.remove(key);
        save();
    }

    private void save() {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(getMap());
        } catch (IOException e) {
            throw new PropertyImplementationException("Cannot write " + file, e);
        }
    }
}
