package com.apptimize;

public abstract class ConfigEvent<T extends ConfigEvent<T>> extends EntryBuilder<T, NewSessionRecord> {
    private String name;

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public ConfigEvent(EventType eventType) {
        super(eventType);
    }

    @Override
    public NewSessionRecord build() {
        return new NewSessionRecord(this);
    }

    static String getName(ConfigEvent builder) {
        return builder.name;
    }
}
