/*
 * Drives a UserDataManager with two user IDs to check how long a removed user's data can still be
 * retrieved. After anna is added and then removed, the same UserData instance is still returned
 * for her. Once bert is added, anna is unknown.
 */
package com.calralia.office.tools.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.realtime.packet.ID;

import org.junit.jupiter.api.Test;

/**
 * The users of a realtime document connection: the last one who left stays known while nobody else is there.
 */
class UserDataManagerTest {

    @Test
    void lastRemovedUserIsKnownOnlyWhileNoUserIsThere() {
        UserDataManager users = new UserDataManager();
        ID anna = new ID("ox://3@1/a");
        ID bert = new ID("ox://4@1/b");
        UserData annaData = new UserData("20", "20/Letter.docx", null, "s1", anna, false, null);
        users.addUser(anna, annaData);
        users.removeUser(anna);
        assertTrue(users.hasUserData(anna));
        assertSame(annaData, users.getUserData(anna));

        // Adding any other user, not re-adding anna, is what drops the data remembered for anna.
        users.addUser(bert, new UserData("20", "20/Letter.docx", null, "s2", bert, false, null));
        assertFalse(users.hasUserData(anna));
        assertNull(users.getUserData(anna));
    }
}
