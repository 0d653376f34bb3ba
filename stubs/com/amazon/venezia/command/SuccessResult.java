// Stand-in for the Amazon Appstore's SuccessResult: the data map of a successful store command.
package com.amazon.venezia.command;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SuccessResult {
    private final Map<String, Object> data;

    public SuccessResult(Map<String, Object> data) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "SuccessResult{data=" + data + "}";
    }
}
