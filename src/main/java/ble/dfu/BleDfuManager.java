package ble.dfu;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import com.talritro.ageapp.R;
import listener.BleEventListener;
import model.DeviceInfo;
import model.GattTarget;
import model.ManufacturerData;
import model.BleDevice;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Classe di gestione delle funzionalita' Bluetooth del modello BLE.
 */
public class BleDfuManager {

	private BluetoothAdapter m_btAdapter;
	private BluetoothLeScanner m_scanner;
	private Context m_context;
	private BluetoothGatt m_gatt;
	private List<BleEventListener> m_bleEventListener;
	private final Handler m_handler;
	private ArrayMap<String, BleDevice> m_scannedDevices;
	private DeviceInfo m_deviceInfo;
	private final String m_nameFilter;
	private UUID m_deviceUuid;
	private Queue<GattTarget> m_readQueue = new LinkedList<>();
	private Queue<GattTarget> m_notifyQueue = new LinkedList<>();
	private boolean m_dfuRunning = false;

	/**
	 * Costruttore.
	 * @param context				Il contesto.
	 * @param nameFilter			Il filtro del nome in scansione.
	 */
	public BleDfuManager(Context context, String nameFilter) {
		this.m_context = context;
		this.m_nameFilter = nameFilter;
		this.m_handler = new Handler();

		// Eventi cambio stato Bluetooth.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		m_context.registerReceiver(mBluetoothStateReceiver, filter);

		// Eventi DFU.
		DfuServiceListenerHelper.registerProgressListener(context, m_dfuProgressListener);

		this.m_btAdapter = BluetoothAdapter.getDefaultAdapter();
		this.m_scannedDevices = new ArrayMap<>();
		this.m_bleEventListener = new ArrayList<>();
	}

	// Receiver cambio stato Bluetooth.
	private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_ON:
						for (BleEventListener listener: m_bleEventListener) {
							listener.onBluetoothStateChanged(true);
						}
						break;
					case BluetoothAdapter.STATE_OFF:
						m_scannedDevices.clear();
						m_gatt = null;
						stopScan();
						for (BleEventListener listener: m_bleEventListener) {
							listener.onBluetoothStateChanged(false);
						}
						break;
				}
			}
		}
	};

	/**
	 * Routine di scansione Ble.
	 * Per ogni dispositivo trovato viene notificata l'interfaccia che dovra' aggiornare la
	 * visualizzazione dei dispositivi di scansione nuovi o aggiornati.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {

			if( ! m_btAdapter.isEnabled()) {
				return;
			}

			pruneStaleDevices();

			// Nessun record di scansione.
			ScanRecord scanRecord = result.getScanRecord();
			if (scanRecord == null) {
				return;
			}

			// Scansione e controllo del manufacturer data per l'associazione.
			if (m_deviceUuid != null) {
				notifyManufacturerData(scanRecord, result);
			} else {
				updateScannedDevice(scanRecord, result);
			}
		}
	};

	/**
	 * Routine di gestione dei dispositivi collegati.
	 * Quando ci si connette si scoprono i servizi disponibili e si registrano le caratteristiche
	 * in notifica.
	 * Quando ci si disconnette (fatta da App o dal dispositivo) lo si notifica all'interfaccia.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		// Risultato cambio stato connessione BLE.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				refreshGattCache();
				m_handler.postDelayed(new Runnable() {
					public void run() {
						if(m_gatt != null) {
							m_gatt.discoverServices();
						}
					}
				}, 2000);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				m_dfuRunning = false;
				m_gatt = null;
				BleDevice foundDevice = m_scannedDevices.remove(gatt.getDevice().getAddress());
				if (m_btAdapter.isEnabled() && status == 133) {
					gatt.close();
					for (BleEventListener listener: m_bleEventListener) {
						listener.onConnectionError(foundDevice);
					}
				} else {
					gatt.close();
					if (status == 8) {
						for (BleEventListener listener: m_bleEventListener) {
							listener.onConnectionTimeout(foundDevice);
						}
					} else {
						for (BleEventListener listener: m_bleEventListener) {
							listener.onDeviceDisconnected(foundDevice);
						}
					}
				}
			}
		}

		// Scoperti i servizi provvede alla registrazione. Quando completata notifica all'interfaccia.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (m_btAdapter.isEnabled() && status == 129) {
				BluetoothDevice device = gatt.getDevice();
				BleDevice foundDevice = m_scannedDevices.remove(device.getAddress());
				for (BleEventListener listener: m_bleEventListener) {
					listener.onConnectionError(foundDevice);
				}
				return;
			}

			// Caratteristiche da registrare in notifica.
			m_notifyQueue.add(new GattTarget("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb"));
			m_notifyQueue.add(new GattTarget("517caf00-4511-80a0-e611-8201eca2a07d", "517caf01-4511-80a0-e611-8201eca2a07d"));
			// Avvia la registrazione delle notifiche.
			enableNextNotification();
		}

		// Risultato cambio valore caratteristiche ricevute in notifica.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			handleCharacteristic(false, characteristic);

			if (characteristic.getUuid().toString().equals("517caf01-4511-80a0-e611-8201eca2a07d")) {
				readNextCharacteristic();
			}
		}

		// Risultato lettura valori caratteristiche.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handleCharacteristic(true, characteristic);
			}
			readNextCharacteristic();
		}

		// Risultato scrittura caratteristiche.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handleCharacteristic(true, characteristic);
			}

			if(characteristic.getUuid().toString().equals("517caf01-4511-80a0-e611-8201eca2a07d")) {
				readNextCharacteristic();
			}

			// Scritto il comando 3 di inizializzazione si invia il comando 0.
			if (characteristic.getUuid().toString().equals("517cfabc-4511-80a0-e611-8201eca2a07d")
					&& characteristic.getValue()[0] == 3 && characteristic.getValue()[1] == 0) {
				sendSimpleCommand(0);
			}
		}

		// Registrazione descrittore completata.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			enableNextNotification();
		}
	};

	/**
	 * Routine di gestione DFU.
	 * Quando terminata la procedura ci si riconnette al dispositivo, altrimenti si notifica
	 * l'interfaccia.
	 */
	private final DfuProgressListener m_dfuProgressListener = new DfuProgressListenerAdapter() {

		@Override
		public void onDfuProcessStarting(String deviceAddress) {
			m_dfuRunning = true;
			for (BleEventListener listener: m_bleEventListener) {
				listener.onDfuStarting();
			}
		}

		@Override
		public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
			for (BleEventListener listener: m_bleEventListener) {
				listener.onDfuProgress((int) (percent * (1.0 / partsTotal) + (currentPart - 1.0) / partsTotal * 100.0));
			}
		}

		// Il dispositivo puo' ripresentarsi con l'indirizzo corrente o con quello decrementato.
		@Override
		public void onDfuCompleted(String deviceAddress) {
			cancelNotificationDelayed();
			if(m_gatt != null) {
				m_readQueue.clear();
				final String currentAddress = m_gatt.getDevice().getAddress();
				final String dfuAddress = decrementMacAddress(currentAddress);
				if (dfuAddress.equals(m_gatt.getDevice().getAddress()) || ! scanWithMode(ScanSettings.SCAN_MODE_LOW_LATENCY)) {
					m_gatt = m_gatt.getDevice().connectGatt(m_context, false, gattCallback);
				} else {
					m_handler.postDelayed(new Runnable() {
						public void run() {
							stopScan();
							if (m_scannedDevices.containsKey(dfuAddress)) {
								m_gatt = m_scannedDevices.get(dfuAddress).bluetoothDevice.connectGatt(m_context, false, gattCallback);
							} else if (m_scannedDevices.containsKey(currentAddress)) {
								m_gatt = m_scannedDevices.get(currentAddress).bluetoothDevice.connectGatt(m_context, false, gattCallback);
							} else {
								m_dfuRunning = false;
								for (BleEventListener listener: m_bleEventListener) {
									listener.onDeviceDisconnected(new BleDevice(m_btAdapter.getRemoteDevice(currentAddress)));
								}
								disconnect();
							}
						}
					}, 5000);
				}
			} else {
				m_dfuRunning = false;
				for (BleEventListener listener: m_bleEventListener) {
					listener.onError(m_context.getResources().getString(R.string.dfuNoConnection));
				}
			}
		}

		// Quando errore avvisare.
		@Override
		public void onError(String deviceAddress, int error, int errorType, String message) {
			cancelNotificationDelayed();
			m_dfuRunning = false;
			for (BleEventListener listener: m_bleEventListener) {
				listener.onError(m_context.getString(R.string.dfuError));
			}
		}

		@Override
		public void onDfuAborted(String deviceAddress) {
			cancelNotificationDelayed();
			m_dfuRunning = false;
			for (BleEventListener listener: m_bleEventListener) {
				listener.onDfuAborted();
			}
		}
	};

	/**
	 * Routine di gestione del dispositivo a scansione.
	 * Un dispositivo nuovo viene aggiunto all'elenco; uno gia' noto viene aggiornato al massimo
	 * una volta al secondo.
	 * La RSSI e' il segnale radio rilevato dal segnale BLE comunicato dall'Adapter del telefono.
	 *
	 * @param scanRecord			Record del segnale ottenuto da scansione.
	 * @param result				Risultato di scansione.
	 */
	private void updateScannedDevice(ScanRecord scanRecord, ScanResult result) {
		String deviceName = scanRecord.getDeviceName();
		if(m_nameFilter != null && deviceName != null && ! deviceName.contains(m_nameFilter)) {
			return;
		}

		// Flag "LE General Discoverable" (0x02).
		if ((scanRecord.getAdvertiseFlags() & 2) == 0) {
			return;
		}

		BluetoothDevice knownDevice = result.getDevice();
		BleDevice foundDevice = m_scannedDevices.get(knownDevice.getAddress());
		if (foundDevice == null) {
			BleDevice newDevice = new BleDevice(result, false);
			m_scannedDevices.put(knownDevice.getAddress(), newDevice);
			for (BleEventListener listener: m_bleEventListener) {
				listener.onDevicesChanged();
			}
		} else {
			if(result.getTimestampNanos() / 1000000 - foundDevice.lastSeen > 1000) {
				foundDevice.rssi = result.getRssi();
				foundDevice.name = deviceName;
				foundDevice.lastSeen = result.getTimestampNanos() / 1000000;
				for (BleEventListener listener : m_bleEventListener) {
					listener.onDevicesChanged();
				}
			}
		}
	}

	/**
	 * Gestisce il decremento del MAC address.
	 * @param address					Indirizzo MAC del dispositivo.
	 * @return							Indirizzo MAC del dispositivo decrementato eventualmente.
	 */
	private String decrementMacAddress(String address) {
		if (m_deviceInfo.setupFailed) {
			String[] addressTokens = address.split(":");
			if (! addressTokens[addressTokens.length - 1].equals("00")) {
				int lastAddressToken = Integer.parseInt(addressTokens[addressTokens.length - 1], 16) - 1;
				addressTokens[addressTokens.length - 1] = String.format("%02X", lastAddressToken);
			} else {
				addressTokens[addressTokens.length - 1] = "FF";
			}

			// Ricompone l'indirizzo.
			StringBuilder strAddress = new StringBuilder();
			for (int i = 0; i < addressTokens.length; i++) {
				strAddress.append(i < addressTokens.length - 1 ? addressTokens[i] + ":" : addressTokens[i]);
			}
			address = strAddress.toString();
		}
		return address;
	}

	/**
	 * Gestione caratteristiche ricevute.
	 * @param rw						true se da lettura o scrittura, false se da notifica.
	 * @param ch						Caratteristica.
	 */
	private void handleCharacteristic(boolean rw, BluetoothGattCharacteristic ch) {
		byte[] value = ch.getValue();
		switch (ch.getUuid().toString()) {

			case "00002a00-0000-1000-8000-00805f9b34fb":

				// Nome del dispositivo notificato.
				m_deviceInfo.name = ch.getStringValue(0);
				for (BleEventListener listener: m_bleEventListener) {
					listener.onDeviceNameRead(m_deviceInfo.name);
				}
				break;

			case "00002a19-0000-1000-8000-00805f9b34fb":

				// Livello di carica batteria notificato.
				m_deviceInfo.batteryLevel = value[0];
				for (BleEventListener listener: m_bleEventListener) {
					listener.onBatteryLevelChanged(m_deviceInfo.batteryLevel);
				}
				break;

			case "00002a26-0000-1000-8000-00805f9b34fb":

				// Firmware revision notificata.
				m_deviceInfo.firmwareRevision = ch.getStringValue(0);
				if (m_dfuRunning && rw) {
					m_dfuRunning = false;
					for (BleEventListener listener: m_bleEventListener) {
						listener.onWriteDone();
					}
				} else {
					for (BleEventListener listener: m_bleEventListener) {
						listener.onFirmwareRevision(m_deviceInfo.firmwareRevision);
					}
				}

				break;

			case "517caf01-4511-80a0-e611-8201eca2a07d":

				byte type = value[0];
				switch (type) {
					case 0: // Risultato comando 0.

						// Lo stato viene notificato ogni volta.
						m_deviceInfo.state = value[1];
						for (BleEventListener listener: m_bleEventListener) {
							listener.onStateChanged(m_deviceInfo.state);
						}
						break;

					case 1:

						if ( ! rw) {

							// Valore a 16 bit dai byte 3 e 4.
							String string = String.format("%02X", value[3]) + String.format("%02X", value[4]);
							long prog = Long.parseLong(string, 16);

							for (BleEventListener listener: m_bleEventListener) {
								listener.onDataReceived(value[2], (int) prog);
							}
						}
						break;

					case 3: // Risultato comando 3.

						for (BleEventListener listener: m_bleEventListener) {
							listener.onCommandResult(value[1]);
						}
						break;

					case 4:

						for (BleEventListener listener: m_bleEventListener) {
							listener.onResponse(value[1], value[2]);
						}
						break;
				}
				break;
		}
	}

	/**
	 * Routine di conversione stringhe in Hex per Manufacturer data.
	 * @param str						Stringa in esadecimale.
	 * @return							La stringa convertita in byte.
	 */
	private byte[] hexStringToBytes(final String str) {
		int n = str.length();
		byte[] bytes = new byte[n / 2];
		for (int i = 0; i < n; i += 2) {
			int hex = (Character.digit(str.charAt(i), 16) << 4)
					+  Character.digit(str.charAt(i + 1), 16);
			bytes[i/2] = (byte) hex;
		}
		return bytes;
	}

	/**
	 * Cancella con ritardo la notifica con identificativo 283.
	 */
	private void cancelNotificationDelayed() {
		m_handler.postDelayed(new Runnable() {
			public void run() {
				NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(283);
			}
		}, 1000);
	}

	/**
	 * Routine di inizializzazione del dispositivo BLE.
	 * Accoda la lettura delle caratteristiche del dispositivo.
	 */
	private synchronized void initCharacteristics() {

		m_readQueue.add(new GattTarget("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb"));
		m_readQueue.add(new GattTarget("0000180a-0000-1000-8000-00805f9b34fb", "00002a26-0000-1000-8000-00805f9b34fb"));
		m_readQueue.add(new GattTarget("00001800-0000-1000-8000-00805f9b34fb", "00002a00-0000-1000-8000-00805f9b34fb"));
		m_readQueue.add(new GattTarget("517caf00-4511-80a0-e611-8201eca2a07d", "517caf01-4511-80a0-e611-8201eca2a07d"));

		// Se l'invio dei comandi fallisce avvia subito la lettura.
		if( ! sendInitCommands()) {
			readNextCharacteristic();
		}
	}

	/**
	 * Aggiorna la cache Bluetooth Gatt tramite il metodo nascosto "refresh".
	 * Questo permette di non utilizzare le informazioni sui servizi in cache.
	 */
	private void refreshGattCache() {
		if (m_gatt != null) {
			try {
				Method refreshMethod = m_gatt.getClass().getDeclaredMethod("refresh");
				if (refreshMethod != null) {
					refreshMethod.invoke(m_gatt);
				}
			} catch (Exception e) {
				Log.e("LIB", e.getMessage());
			}
		}
	}

	/**
	 * Routine di controllo dispositivi in scansione scaduti.
	 * Quando un dispositivo non viene piu' rilevato per oltre 2 secondi viene rimosso dalla
	 * lista di quelli in scansione.
	 */
	private void pruneStaleDevices() {
		boolean mustUpdate = false;
		long now = System.currentTimeMillis();
		ArrayList<BleDevice> devices = new ArrayList<>(m_scannedDevices.values());
		for (BleDevice device : devices) {

			// Se supera la soglia viene cancellato.
			long milli = now - SystemClock.elapsedRealtime() + device.lastSeen;
			long staleTime = now - milli;
			if (staleTime > 2000) {
				m_scannedDevices.remove(device.bluetoothDevice.getAddress());
				mustUpdate = true;
			}
		}

		// Se deve aggiornare notifica l'interfaccia.
		if (mustUpdate) {
			for (BleEventListener listener: m_bleEventListener) {
				listener.onDevicesChanged();
			}
		}
	}

	/**
	 * Routine di invio comando a BLE.
	 * Questo invia il comando in byte per la scrittura al dispositivo. Il dispositivo riceve i 20
	 * byte con in prima posizione il comando da eseguire.
	 * @param cmd						Comando da eseguire.
	 * @return							true - Scrittura corretta, false - Scrittura fallita.
	 */
	private boolean sendSimpleCommand(int cmd) {

		final byte[] data = new byte[20];
		Arrays.fill(data, (byte) 0);
		data[0] = (byte) cmd;

		return writeControlPoint(data);
	}

	/**
	 * Routine di invio comandi di inizializzazione.
	 * Invia il comando 3; il comando 0 segue a scrittura completata, perche' una seconda
	 * scrittura in attesa della prima viene rifiutata.
	 * @return							true - comando 3 inviato, false - comando 3 non inviato.
	 */
	private boolean sendInitCommands() {

		return sendSimpleCommand(3);
	}

	/**
	 * Routine di scrittura del control-point attraverso una GATT.
	 * Questo invia i dati per la scrittura del dispositivo attraverso la caratteristica di
	 * controllo.
	 * @param data						Dati da inviare.
	 * @return							true - Scrittura corretta, false - Scrittura fallita.
	 */
	private boolean writeControlPoint(final byte[] data) {

		if (m_gatt != null) {
			try {
				BluetoothGattService gattService = m_gatt.getService(UUID.fromString("517caf00-4511-80a0-e611-8201eca2a07d"));
				if (gattService == null) {
					return false;
				}

				BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("517cfabc-4511-80a0-e611-8201eca2a07d"));
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				characteristic.setValue(data);

				if (m_gatt.writeCharacteristic(characteristic)) {
					return true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Routine di gestione del Manufacturer Data.
	 * Estrae il Manufacturer Data dal record e notifica il binding ai listener.
	 * @param scanRecord				Record del segnale ottenuto.
	 * @param result					Risultato della scansione.
	 */
	private void notifyManufacturerData(ScanRecord scanRecord, ScanResult result) {
		SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
		if (manufacturerData != null && manufacturerData.size() > 0) {
			byte[] binding = manufacturerData.valueAt(0);
			if (binding == null || binding.length < 22) {
				return;
			}
			byte major = binding[19];
			byte minor = binding[21];
			int rssi = result.getRssi();

			for (BleEventListener listener: m_bleEventListener) {
				listener.onManufacturerData(new ManufacturerData(m_deviceUuid, major, minor, rssi));
			}
		}
	}

	/**
	 * Routine di lettura caratteristiche.
	 * Questa avviene alla richiesta o su notifica GATT. Affinche' la richiesta non generi errore da
	 * sovrapposizione si richiedono una caratteristica per volta e quando completa si registra
	 * la prossima caratteristiche in lista d'attesa.
	 */
	private synchronized void readNextCharacteristic() {
		if(m_gatt == null) {
			m_readQueue.clear();
			return;
		}
		if (this.m_readQueue.size() > 0) {
			GattTarget target = this.m_readQueue.poll();
			try {
				BluetoothGattCharacteristic characteristic = this.m_gatt.getService(UUID.fromString(target.serviceUuid)).getCharacteristic(UUID.fromString(target.characteristicUuid));
				if (!this.m_gatt.readCharacteristic(characteristic)) {
					readNextCharacteristic();
				}
			} catch (Exception e) {
				Log.e("LIB", e.getMessage());
				m_readQueue.clear();
				if(m_dfuRunning) {
					m_dfuRunning = false;
					for (BleEventListener listener: m_bleEventListener) {
						listener.onError(m_context.getString(R.string.readError));
					}
				} else {
					this.m_deviceInfo.setupFailed = true;
					for (BleEventListener listener: m_bleEventListener) {
						listener.onReadQueueError();
					}
				}
				readNextCharacteristic();
			}
		}
	}

	/**
	 * Routine di notifica caratteristiche.
	 * Questa avviene alla connessione GATT. Affinche' la richiesta non generi errore da
	 * sovrapposizione si richiedono una caratteristica per volta e quando completa si registra
	 * la prossima caratteristiche in lista d'attesa.
	 */
	private void enableNextNotification() {
		if(m_gatt == null) {
			m_notifyQueue.clear();
			return;
		}
		if (this.m_notifyQueue.size() > 0) {
			GattTarget target = this.m_notifyQueue.poll();
			try {
				BluetoothGattCharacteristic characteristic = this.m_gatt.getService(UUID.fromString(target.serviceUuid)).getCharacteristic(UUID.fromString(target.characteristicUuid));
				this.m_gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (!this.m_gatt.writeDescriptor(descriptor)) {
					enableNextNotification();
				}
				this.m_deviceInfo.setupFailed = false;
			} catch (Exception e) {
				Log.e("LIB", e.getMessage());
				this.m_notifyQueue.clear();
				this.m_deviceInfo.setupFailed = true;
				for (BleEventListener listener: m_bleEventListener) {
					listener.onReadQueueError();
				}
				enableNextNotification();
			}
		} else {
			if (this.m_dfuRunning) {
				initCharacteristics();
			} else {
				BluetoothDevice device = m_gatt.getDevice();
				BleDevice foundDevice = m_scannedDevices.get(device.getAddress());
				if (foundDevice == null) {
					foundDevice = new BleDevice(device, false);
					m_scannedDevices.put(device.getAddress(), foundDevice);
				}
				for (BleEventListener listener : m_bleEventListener) {
					listener.onNotificationsEnabled(foundDevice);
				}
			}
		}
	}

	/**
	 * Disconnessione dal dispositivo in corso.
	 */
	public void disconnect() {
		if (m_gatt != null) {
			m_gatt.disconnect();
			m_gatt = null;
		}
	}

	/**
	 * Routine di avvio scansione del dispositivo.
	 * Ricerca di nuovi dispositivi utilizzando il bluethooth, senza filtri.
	 * Al rilevamento del dispositivo scatta l'evento con un oggetto contenente un dispositivo.
	 * Spetta all'app stabilire se il dispositivo e' gia' in lista o e' nuovo.
	 * @param mode						Modalita' di scansione.
	 * @return							true - Scansione avviata, false - Scansione fallita.
	 */
	public boolean scanWithMode(final int mode) {
		return startScan("", -1, mode);
	}

	/**
	 * Routine di avvio scansione del dispositivo.
	 * Ricerca di nuovi dispositivi utilizzando il bluethooth.
	 * Se passato -1 come manufacturer id non viene applicato alcun filtro.
	 * @param manufacturerID			Modello del dispositivo.
	 * @param mode						Modalita' di scansione.
	 * @return							true - Scansione avviata, false - Scansione fallita.
	 */
	public boolean scanWithManufacturer(int manufacturerID, final int mode) {
		return startScan("", manufacturerID, mode);
	}

	/**
	 * Routine di scansione del dispositivo.
	 * Ricerca di dispositivi utilizzando il bluethooth.
	 * Con uuid vuoto il filtro e' solo sul manufacturer id (nessuno se -1); altrimenti la ricerca
	 * e' limitata all'UUID nel manufacturer data.
	 * @param uuid						Identificativo del dipositivo.
	 * @param manufacturerID			Modello del dispositivo.
	 * @param mode						Modalita' di scansione.
	 * @return							true - Scansione avviata, false - Scansione fallita.
	 */
	public boolean startScan(final String uuid, final int manufacturerID, final int mode) {

		if( ! m_btAdapter.isEnabled()) {
			return false;
		}

		List<ScanFilter> filters = new ArrayList<>();
		ScanSettings settings;
		ScanFilter scanFilter;
		ScanFilter.Builder builder;
		byte[] maskData;
		byte[] cuData;

		if (uuid.isEmpty()) {

			// Nessun dispositivo, nessun filtro.
			if (manufacturerID != -1) {
				builder = new ScanFilter.Builder().setManufacturerData(manufacturerID, new byte[] { });
				scanFilter = builder.build();
				filters.add(scanFilter);
			}
		} else {

			// Scansione limitata per uuid.
			m_deviceUuid = UUID.fromString(uuid);
			cuData = hexStringToBytes(uuid.replace("-", ""));
			maskData = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
			System.arraycopy(cuData, 0, maskData, 2, 16);
			// La maschera confronta solo i 16 byte dell'UUID, tutti i bit (-1 e' 0xFF).
			builder = new ScanFilter.Builder().setManufacturerData(manufacturerID, maskData, new byte[]{0,0,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,0,0,0,0,0});
			scanFilter = builder.build();
			filters.add(scanFilter);
		}

		settings = new ScanSettings.Builder().setScanMode(mode).build();
		m_scanner = m_btAdapter.getBluetoothLeScanner();
		if (m_scanner != null) {
			m_scanner.startScan(filters, settings, mScanCallback);
			return true;
		}
		return false;
	}

	/**
	 * Routine di interrogazione dispositivo.
	 * @return							Il dispositivo interrogato.
	 */
	public DeviceInfo getDeviceInfo() {
		return this.m_deviceInfo;
	}

	/**
	 * Routine di elenco dispositivi scansionati da BLE.
	 * Restituisce l'elenco con tutti i dispositivi fin'ora rilevati.
	 * @return							L'elenco con i dispositivi trovati in scansione.
	 */
	public List<BleDevice> getScannedDevices() {
		return new ArrayList<>(this.m_scannedDevices.values());
	}

	/**
	 * Dice se il dispositivo e' in connessione.
	 * La funzione restituisce true nel caso in cui il dispositivo sia connesso,
	 * false diversamente.
	 * @return							true - Dispositivo connesso, false - Dispositivo non connesso.
	 */
	public boolean isConnected() {
		if (this.m_gatt == null) {
			return false;
		}
		BluetoothManager btManager = (BluetoothManager) this.m_context.getSystemService(Context.BLUETOOTH_SERVICE);
		for(BluetoothDevice device: btManager.getConnectedDevices(BluetoothProfile.GATT)) {
			if (this.m_gatt.getDevice().getAddress().equals(device.getAddress())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Procedura di inizializzazione dispositivo BLE.
	 */
	public void initialize() {
		if ( ! m_dfuRunning) {
			initCharacteristics();
		}
	}

	/**
	 * Registra un nuovo listener Ble.
	 * Per ogni evento c'e' bisogno di associare un listener e quando non piu' necessario rimuoverlo.
	 * @param listener					Il nuovo listener.
	 */
	public void addListener(BleEventListener listener) {
		m_bleEventListener.add(listener);
	}

	/**
	 * Cancella il listener fornito.
	 * @param listener					Il listener da cancellare.
	 */
	public void removeListener(BleEventListener listener) {
		if (m_bleEventListener.contains(listener)) {
			m_bleEventListener.remove(listener);
		}
	}

	/**
	 * Invio di un comando al dispositivo.
	 * Tutti i comandi implementati vanno inviati utilizzando la caratteristica di controllo.
	 * @param cmd						Comando da inviare.
	 * @return							true - comando inviato, false - comando non inviato.
	 */
	public boolean sendCommand(int cmd) {

		final byte[] data = new byte[20];
		Arrays.fill(data, (byte) 0);
		data[0] = 3;
		data[1] = 1;
		data[2] = (byte) cmd;

		return writeControlPoint(data);
	}

	/**
	 * Arresto della scansione.
	 */
	public void stopScan() {
		if( ! m_btAdapter.isEnabled()) {
			return;
		}
		if (m_scanner != null) {
			m_scanner.stopScan(mScanCallback);
			m_deviceUuid = null;
		}
	}

	/**
	 * Routine di connessione del dispositivo.
	 * @param device					Dispositivo scansionato.
	 */
	public void connect(BleDevice device) {
		m_deviceInfo = new DeviceInfo();
		m_deviceInfo.name = device.name;
		m_readQueue.clear();
		m_notifyQueue.clear();
		m_gatt = device.bluetoothDevice.connectGatt(m_context, false, gattCallback);
	}
}
