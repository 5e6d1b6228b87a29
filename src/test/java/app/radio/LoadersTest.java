/*
 * Exercises RoomLoader and MasterLoader by feeding them JSON answers written in the test, then
 * reading the results back through their public calls. The rules under test depend on the static
 * PeanutConfig fields callsign, dmrId and ustrust. Those fields are shared by every test, so each
 * test sets the ones it relies on before parsing. Room and country names come back upper-cased and
 * sorted.
 */
package app.radio;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import peanut.peanut.MainActivity;
import peanut.peanut.PeanutConfig;

/** The master and room lists' rules, fed with answers of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    /**
     * The five rooms cover one plain room in each of two countries, a room marked ustrust 1, a
     * DMR-typed room and a local-typed room, so that each filtering rule has a case to hide or
     * show.
     */
    static final String ROOMS = "[{'room': 'ENGLISH', 'country': 'us', 'type': '', 'description': 'English', 'ustrust': '0'},"
            + "{'room': 'TRUST', 'country': 'us', 'type': '', 'description': 'Trusted', 'ustrust': '1'},"
            + "{'room': 'DUTCH', 'country': 'nl', 'type': '', 'description': 'Dutch', 'ustrust': '0'},"
            + "{'room': 'DMR', 'country': 'nl', 'type': 'DMR', 'description': 'Dmr', 'ustrust': '0'},"
            + "{'room': 'Local', 'country': 'be', 'type': 'local', 'description': 'Here', 'ustrust': '0'}]";

    /**
     * Building and setting up MainActivity gives the loader a real activity to work with. The
     * globals are assigned after that setup, so the test's values are the ones in place when
     * populateRooms parses ROOMS.
     */
    static RoomLoader loaded(String call, long dmrId, int ustrust) {
        RoomLoader loader = new RoomLoader(Robolectric.buildActivity(MainActivity.class).setup().get());
        PeanutConfig.callsign = call;
        PeanutConfig.dmrId = dmrId;
        PeanutConfig.ustrust = ustrust;
        loader.populateRooms(ROOMS);
        return loader;
    }

    @Test
    public void roomListHidesDmrWithoutIdAndTrustUnlessTrusted() {
        // With dmrId 0 and ustrust 0, the DMR and TRUST rooms are left out. The Local room is
        // returned as LOCAL.
        assertEquals(List.of("DUTCH", "ENGLISH", "LOCAL"), loaded("PA0ABC", 0, 0).filterRooms("ALL"));
        // A nonzero DMR id together with ustrust 1 shows all five rooms.
        assertEquals(List.of("DMR", "DUTCH", "ENGLISH", "LOCAL", "TRUST"), loaded("PA0ABC", 2040001, 1).filterRooms("ALL"));
    }

    @Test
    public void countriesStartWithAllAndListLocalRoomsUnderPeanut() {
        RoomLoader loader = loaded("PA0ABC", 0, 0);
        // ALL comes first. The local room's country be does not appear; that room is listed under
        // PEANUT instead.
        assertEquals(List.of("ALL", "NL", "PEANUT", "US"), loader.getRoomNames());
        assertEquals(List.of("LOCAL"), loader.filterRooms("PEANUT"));
        assertEquals(List.of("DUTCH"), loader.filterRooms("NL"));
        assertEquals("Dutch", loader.getRoomDescription("DUTCH"));
        // The local room gives "Not found" even though ROOMS holds a description for it.
        assertEquals("Not found", loader.getRoomDescription("LOCAL"));
    }

    @Test
    public void devCallsGetTheDevRoomAndAnEmptyAnswerKeepsTheRooms() {
        RoomLoader loader = loaded("XX0DEV", 0, 0);
        // Only the XX0DEV call gets the extra DEVTEST room, which is filed under NL.
        assertEquals(List.of("DEVTEST", "DUTCH"), loader.filterRooms("NL"));
        // An empty answer is expected to leave the rooms from the previous parse in place.
        loader.populateRooms("");
        assertEquals(List.of("DEVTEST", "DUTCH"), loader.filterRooms("NL"));
    }

    @Test
    public void masterListKeepsTheDevMasterOnlyForTheDevCall() {
        String masters = "[{'master': 'one.example', 'name': 'One'}, {'master': 'dev.example', 'name': 'XX0DEV'}]";
        PeanutConfig.callsign = "PA0ABC";
        // For any other call the entry named XX0DEV is dropped, so only One remains in the map. A
        // lookup of its host then falls back to peanut.example.
        new MasterLoader().parseMasters(masters);
        assertEquals(Map.of("One", "one.example"), PeanutConfig.masters);
        assertEquals("peanut.example", MasterLoader.findMasterKey("dev.example"));
        PeanutConfig.callsign = "XX0DEV";
        new MasterLoader().parseMasters(masters);
        // For the dev call that entry is kept, and its host maps back to the name XX0DEV.
        assertEquals("XX0DEV", MasterLoader.findMasterKey("dev.example"));
    }
}
