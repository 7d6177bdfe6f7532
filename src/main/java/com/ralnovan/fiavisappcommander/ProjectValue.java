/*
 * Closed set of result types: the private constructor lets only the nested classes extend it. Each
 * carries an int id; Good adds a string, WrongVersion raw bytes, and KeepAlive and NoLicense carry
 * only the id.
 */
package com.ralnovan.fiavisappcommander;

abstract class ProjectValue {
    final int id;

    private ProjectValue(int id)
    {
        this.id = id;
    }

    static final class Good extends ProjectValue
    {
        final String data;

        Good(int id, String data)
        {
            super(id);
            this.data = data;
        }
    }

    static final class KeepAlive extends ProjectValue
    {
        KeepAlive(int id)
        {
            super(id);
        }
    }

    static final class NoLicense extends ProjectValue
    {
        NoLicense(int id)
        {
            super(id);
        }
    }

    static final class WrongVersion extends ProjectValue
    {
        final byte[] data;

        WrongVersion(int id, byte[] data)
        {
            super(id);
            this.data = data;
        }
    }
}
