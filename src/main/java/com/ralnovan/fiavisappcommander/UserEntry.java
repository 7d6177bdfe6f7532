package com.ralnovan.fiavisappcommander;

/**
 * A user of the project: bData[0] is the user level, bData[1..31] the password as the project
 * file stores it (see MainActivity.checkPassword).
 */
class UserEntry
{
    public final byte[] bData = new byte[32];
}
