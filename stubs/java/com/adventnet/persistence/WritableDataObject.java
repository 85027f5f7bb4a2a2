package com.adventnet.persistence;

/**
 * Stand-in for the host's writable data object (persistence stand-in).
 */
public class WritableDataObject extends DataObject {
}
