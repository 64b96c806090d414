// Stand-in for the org.valvivia client library (no registry serves it): the record factory.
package org.valvivia.base.resource;

import java.util.ArrayList;
import java.util.HashMap;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Records are the values the client exchanges with the server: a MappedRecord per structure, an
 * IndexedRecord per list.
 */
public final class Records {

    private static final RecordFactory FACTORY = new RecordFactory() {
        @Override
        public MappedRecord createMappedRecord(String recordName) {
            return new Mapped(recordName);
        }

        @Override
        public IndexedRecord createIndexedRecord(String recordName) {
            return new Indexed(recordName);
        }
    };

    private Records() {
    }

    public static RecordFactory getRecordFactory() {
        return FACTORY;
    }

    @SuppressWarnings("rawtypes")
    static final class Mapped extends HashMap implements MappedRecord {
        private static final long serialVersionUID = 1L;
        private String name, description;

        Mapped(String name) {
            this.name = name;
        }

        public String getRecordName() { return this.name; }
        public void setRecordName(String name) { this.name = name; }
        public String getRecordShortDescription() { return this.description; }
        public void setRecordShortDescription(String description) { this.description = description; }
    }

    @SuppressWarnings("rawtypes")
    static final class Indexed extends ArrayList implements IndexedRecord {
        private static final long serialVersionUID = 1L;
        private String name, description;

        Indexed(String name) {
            this.name = name;
        }

        public String getRecordName() { return this.name; }
        public void setRecordName(String name) { this.name = name; }
        public String getRecordShortDescription() { return this.description; }
        public void setRecordShortDescription(String description) { this.description = description; }
    }
}
