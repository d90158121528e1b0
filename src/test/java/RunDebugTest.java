import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RunDebugTest {

    @Test
    void runDebugReplaysSimuBigDat() throws Exception {
        int port = SimuServerTest.freePort();
        SimuServer.main(new String[] { String.valueOf(port) });
        // runDebug belongs to a MainServer: this one has an unbound socket, so its own thread
        // ends at once, and the replay runs here, from the project root where SimuBig.dat lies.
        new MainServer(new ServerSocket(), port, MainServer.simBoard, MainServer.simServer).runDebug();

        assertEquals(Set.of("A1", "A2", "B1", "B2"), Street.allStreets.keySet());
        assertEquals(List.of(new Point(300, 300)), SimulationBoard.arlCrossings);
        assertEquals(0.4, SimuServerTest.vehicle("car1").dRelPosition);
        assertEquals(0.5, SimuServerTest.vehicle("bike1").dRelPosition);
        assertEquals(-1, SimuServerTest.vehicle("car2").dRelPosition);
    }
}
