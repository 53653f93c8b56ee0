/* Stand-in for the Ember board's side of a Bluetooth LE connection, for tests and the example; see README.md. */
package emberboard;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Robolectric's BluetoothGatt, whose reads and writes reach the board at the other end.
 * Install it with {@code @Config(shadows = EmberBoardGatt.class)}.
 */
@Implements(BluetoothGatt.class)
public class EmberBoardGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    private EmberBoard board() {
        return EmberBoard.BOARDS.get(gatt.getDevice().getAddress());
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        characteristic.setValue(board().read(characteristic));
        return readIncomingCharacteristic(characteristic);
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean written = super.writeCharacteristic(characteristic);
        if (written) {
            board().received(characteristic, value);
        }
        return written;
    }
}
