package com.apptimize;

public interface ObjectSource {
    ObjectValue get();
}
