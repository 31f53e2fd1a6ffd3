/*
 * Checks on Robolectric's application that UserDao replaces users saved again under the same id,
 * and reads them back by one id or by a list of ids.
 */
package com.zenratra.auth.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenratra.auth.r.Auth.AuthUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

    /**
     * Builds a user from the given id and name with a fixed empty icon and US country, so two
     * saves differ only where the test chooses.
     */
    static AuthUserInfo info(String id, String name) {
        return AuthUserInfo.newBuilder().setUserId(id).setUserName(name).setUserIcon("").setCountryCode("US").build();
    }

    @Test
    public void savesUsersReadsThemByIdsAndUpdatesChangedOnes() {
        UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
        dao.saveUsers(Arrays.asList(info("a", "Ann"), info("b", "Bob")));
        // Saving the same ids again must replace rather than add, so the list below still holds
        // two users and a carries the new name.
        dao.saveUsers(Arrays.asList(info("a", "Anna"), info("b", "Bob")));

        List<AuthUserInfo> users = dao.getUsersByIds(new String[]{"a", "b", "c"});
        assertEquals(2, users.size());
        assertEquals("Anna", dao.getUserById("a").getUserName());
        assertEquals("Bob", dao.getUserById("b").getUserName());
        // A list of ids that matches no saved user gives null, not an empty list.
        assertNull(dao.getUsersByIds(new String[]{"c"}));
    }
}
