/*
 * Launch checks: with no stored login the first screen offers "Войти", and after login() and
 * restart() the main list shows the user's tracks.
 */
package dev.garsator.music;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void freshStartShowsLogin() {
        assertTrue(texts(start()).contains("Войти"));
    }

    @Test
    public void storedLoginShowsMainScreenWithMyAudios() throws Exception {
        login();
        restart();
        final BaseActivity activity = start();
        waitFor(() -> texts(activity).contains("Полярные огни - Северный ветер"));
    }
}
