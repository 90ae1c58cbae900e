/*
 * Checks the application's listener registry, which groups listeners by interface type. Adding the
 * same instance twice stores it once, each type is counted separately, and a type that was never
 * registered gives an empty list. It also checks that removing and adding listeners during a loop
 * over the returned list does not change that loop's run. listener() builds listeners that record
 * their name and the packet into the shared received list.
 */
package com.lanretro.aquasmart;

import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.TitleListner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AquasmartApplicationTest {

    private final List<String> received = new ArrayList<>();

    private IUpdateUiListener listener(final String name) {
        return new IUpdateUiListener() {
            @Override
            public void onPacketReceived(String packet) {
                received.add(name + ":" + packet);
            }
        };
    }

    @Test
    public void registryKeepsOneOfEachListenerPerTypeAndSurvivesChangesWhileIterated() {
        AquasmartApplication app = AquasmartApplication.getInstance();
        final IUpdateUiListener first = listener("first");
        IUpdateUiListener second = listener("second");
        app.addUIListener(IUpdateUiListener.class, first);
        // This is the second add of the same instance, and the size check below shows it was kept
        // only once.
        app.addUIListener(IUpdateUiListener.class, first);
        app.addUIListener(IUpdateUiListener.class, second);
        app.addUIListener(TitleListner.class, new TitleListner() {
            @Override
            public void onTitleChanged(String title) {
            }
        });

        assertEquals(2, app.getUIListeners(IUpdateUiListener.class).size());
        final IUpdateUiListener third = listener("third");
        // Each iteration removes first and adds third. Even so, the loop calls only the two
        // listeners present when it began, and no ConcurrentModificationException is thrown.
        for (IUpdateUiListener l : app.getUIListeners(IUpdateUiListener.class)) {
            l.onPacketReceived("p");
            app.removeUIListener(IUpdateUiListener.class, first);
            app.addUIListener(IUpdateUiListener.class, third);
        }
        assertEquals("[first:p, second:p]", received.toString());

        app.removeUIListener(IUpdateUiListener.class, second);
        app.removeUIListener(IUpdateUiListener.class, second);
        // Removing second a second time does no harm. Only third is left, because it was added in
        // both iterations but stored once.
        assertEquals(1, app.getUIListeners(IUpdateUiListener.class).size());
        assertEquals(1, app.getUIListeners(TitleListner.class).size());
        // A type that was never registered gives an empty list, not null.
        assertTrue(app.getUIListeners(com.lanretro.aquasmart.listener.INetwork.class).isEmpty());
    }
}
