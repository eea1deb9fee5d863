/*
 * Wraps one headset reached over a serial link. It reads and writes the headset's persistent-store
 * keys (PSKEYs) through a small set of byte and bit-field helpers, and builds every setting getter
 * and setter on top of them. ConnectSerialPort must succeed first: it fills m_serialPort and
 * m_serialConnection, and almost every other method returns a default (false, 0, -1 or null) while
 * m_serialConnection is null. Version strings and the headset version are cached in fields, and
 * both connect and disconnect clear those caches. GetSettingsXML collects the readable settings
 * and the paired-device records into a DOM tree, and the remaining methods forward commands to the
 * connection.
 */
package com.pridarix.jci.old;

import com.pridarix.jci.JBDebug;
import com.pridarix.jci.JBEventHandler;
import com.pridarix.jci.JBUtils;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Class to group settings/commands that are common between Pridarix products
 */
public class JBDevice {

	// Globals
	// ----------------------------------------------------------------------------
	
	protected   boolean                     m_isLocateRunning = false;
	/**
	 * May be null; each notification site checks it before calling OnConnectionStateChange.
	 */
	protected   JBEventHandler              m_eventHandler = null;
	/**
	 * Set together with m_serialConnection only after a connection reports connected, and cleared
	 * together with it on connect and on disconnect, so the two are either both null or both set.
	 */
	protected   JBSerialPort                m_serialPort;
	protected   JBSerialConnection          m_serialConnection;

	// Constructors
	// ----------------------------------------------------------------------------

	public JBDevice(JBEventHandler eventHandler) {
		m_eventHandler = eventHandler;
	}

	// Public Methods: General
	// ----------------------------------------------------------------------------

	// note: this function only works for Bluetooth for now
	public boolean IsConnected() {
		// IsConnectedUSB always returns false, so this result is the same as IsConnectedBluetooth.
		return IsConnectedBluetooth() || IsConnectedUSB();
	}

	// USB not currently used
	public boolean IsConnectedUSB() {
		return false;
	}

	public boolean IsConnectedBluetooth() {
		// True exactly when a port object is held, which happens only after a successful
		// ConnectSerialPort; the link itself is not queried.
		return (m_serialPort == null ? false : true);
	}

	/**
	 * Tears down all per-device state before trying the new port, so a failed attempt leaves the
	 * object disconnected rather than still holding the old port. The registerAll flag goes
	 * unchanged to the JBSerialConnection constructor.
	 */
	public boolean ConnectSerialPort(JBSerialPort serialPort, boolean registerAll) {
		boolean result = false;

		// disconnect old serial connection first
		mHeadsetVersion = 0;
		mHardwareVersion = null;
		mSoftwareVersion = null;
		m_serialConnection = null;
		// The old port is copied and the field cleared before Close, so the field never points at
		// a closed port. Close is skipped when the caller passes the same port object again,
		// because that object is about to be reused.
		JBSerialPort oldSerialPort = m_serialPort;
		m_serialPort = null;
		if (oldSerialPort != null && oldSerialPort != serialPort) {
			oldSerialPort.Close();
		}

		// A null port acts as a disconnect that returns false and, unlike DisconnectSerialPort,
		// sends no OnConnectionStateChange notification.
		if (serialPort == null) {
			result = false;
		} else {
			// create new serial connection for this serial port and if successful set new device properties
			JBSerialConnection newSerialConnection = (new JBSerialConnection(m_eventHandler, serialPort, registerAll));
			// The handler is notified only on success; a failed attempt that closed an earlier
			// port sends no notification.
			result = newSerialConnection.IsConnected();
			// A new connection is kept only when it reports connected. Otherwise the fields stay
			// null and the connection object is discarded.
			if (result) {
				m_serialPort = 	serialPort;
				m_serialConnection = newSerialConnection;
				if (m_eventHandler != null)
					m_eventHandler.OnConnectionStateChange();
			}
		}

		return result;
	}
	
	/**
	 * Clears the same caches as ConnectSerialPort and always notifies the handler, even when
	 * nothing was connected.
	 */
	public void DisconnectSerialPort() {

		// reset device properties 
		
		mHeadsetVersion = 0;
		mHardwareVersion = null;
		mSoftwareVersion = null;

		// drop our connection object
		m_serialConnection = null;
		
		// drop our serial port object
		if (m_serialPort != null) {
			// The field is cleared before Close, so IsConnectedBluetooth already reports false
			// while the port is closing.
			JBSerialPort serialPort = m_serialPort;
			m_serialPort = null;
			serialPort.Close();
		}
		
		// notify user that device is now reset
		if (m_eventHandler != null)
			m_eventHandler.OnConnectionStateChange();
	}

	// Public Methods: Settings
	// ----------------------------------------------------------------------------

	public Document GetSettingsXML(Document doc) {
		// Returns null when doc is null, when the headset's own Bluetooth address cannot be read,
		// or when the hardware version is missing. With no connection both reads give null, so the
		// result is null. Otherwise the same doc comes back with a JBSettings tree appended. Each
		// value below is a separate PSKEY read over the link.
		if (doc == null) {
			doc = null;
		} else {
			String macAddr = GetBTAddressForPridarix();
			if (macAddr == null || macAddr.length() == 0) {
				doc = null;
			}
			else {
				String hardwareVersion = GetHardwareVersion();
				if (hardwareVersion == null || hardwareVersion.length() == 0) {
					doc = null;
				} else {

					// Decides whether the TapTap, ShakeShake and MultiShake elements are written
					// at all.
					boolean hasMotionControl = HasMotionControl(hardwareVersion);

					// <JBSettings>
					Element jbSettings = doc.createElement("JBSettings");
					// The root is appended directly to the document, and a DOM document accepts
					// only one document element, so the caller must pass an empty document.
					doc.appendChild(jbSettings);

					// <Name>
					Element name = doc.createElement("Name");
					jbSettings.appendChild(name);
					String friendlyName = GetFriendlyName();
					if (friendlyName == null) {
						friendlyName = "";
					}
					Text nameValue = doc.createTextNode(friendlyName);
					name.appendChild(nameValue);

					// <Speed_Dial_Mode>
					Element speedDialMode = doc.createElement("Speed_Dial_Mode");
					jbSettings.appendChild(speedDialMode);
					// Any mode other than VoiceDial, including a null result, is written as
					// storedNumberDial.
					Text speedDialModeValue = doc.createTextNode(GetSpeedDialMode() == SpeedDialMode.VoiceDial ? "voiceDial" : "storedNumberDial");
					speedDialMode.appendChild(speedDialModeValue);

					// <Speed_Dial_Stored_Number>
					Element speedDialStoredNumber = doc.createElement("Speed_Dial_Stored_Number");
					jbSettings.appendChild(speedDialStoredNumber);
					String storedNumber = GetStoredNumber();
					if (storedNumber == null) {
						storedNumber = "";
					}
					Text speedDialStoredNumberValue = doc.createTextNode(storedNumber);
					speedDialStoredNumber.appendChild(speedDialStoredNumberValue);

					// <Announce_CallerId>
					Element announceCallerId = doc.createElement("Announce_CallerId");
					jbSettings.appendChild(announceCallerId);
					Text announceCallerIdValue = doc.createTextNode(GetVoiceCallerIDMode() ? "true" : "false");
					announceCallerId.appendChild(announceCallerIdValue);

					// <Voice_Tone>
					Element voiceTone = doc.createElement("Voice_Tone");
					jbSettings.appendChild(voiceTone);
					Text voiceToneValue = doc.createTextNode(GetVoiceAnnouncementMode() ? "true" : "false");
					voiceTone.appendChild(voiceToneValue);

					// <Multipoint_L2>
					Element multipoint = doc.createElement("Multipoint_L2");
					jbSettings.appendChild(multipoint);
					Text multipointValue = doc.createTextNode(GetMultipointSetting() ? "true" : "false");
					multipoint.appendChild(multipointValue);

					// motion control settings

					if (hasMotionControl) {
						// <TapTap>
						Element taptap = doc.createElement("TapTap");
						jbSettings.appendChild(taptap);
						Text taptapValue = doc.createTextNode(GetTapTapMode() ? "true" : "false");
						taptap.appendChild(taptapValue);

						// <ShakeShake>
						Element shakeshake = doc.createElement("ShakeShake");
						jbSettings.appendChild(shakeshake);
						Text shakeshakeValue = doc.createTextNode(GetShakeShakeMode() ? "true" : "false");
						shakeshake.appendChild(shakeshakeValue);

						// <MultiShake>
						Element multishake = doc.createElement("MultiShake");
						jbSettings.appendChild(multishake);
						Text multishakeValue = doc.createTextNode(GetMultiShakeMode() ? "true" : "false");
						multishake.appendChild(multishakeValue);
					}

					// Read once and reused for every branch below; each call to UsesVersion2Format
					// reads USR8 from the headset again.
					boolean usesVersion2Format = UsesVersion2Format();

					if (usesVersion2Format)
					{
						// <A2dp_Enabled>
						Element a2dpEnabled = doc.createElement("A2dp_Enabled");
						jbSettings.appendChild(a2dpEnabled);
						Text a2dpEnabledValue = doc.createTextNode(GetA2dpEnabled() ? "true" : "false");
						a2dpEnabled.appendChild(a2dpEnabledValue);
					}

					if (usesVersion2Format)
					{
						// <Headset_Button_Mode>	
						Element headsetButtonMode = doc.createElement("Headset_Button_Mode");
						jbSettings.appendChild(headsetButtonMode);
						Text headsetButtonModeValue = doc.createTextNode(GetHeadsetButtonMode() == HeadsetButtonMode.VolumeAdjustment ? "volumeAdjustment" : "noiseshieldToggle");
						headsetButtonMode.appendChild(headsetButtonModeValue);
					}

					if (usesVersion2Format)
					{
						// <A2dp_Volume_Boost>
						Element a2dpVolumeBoost = doc.createElement("A2dp_Volume_Boost");
						jbSettings.appendChild(a2dpVolumeBoost);
						Text a2dpVolumeBoostValue = doc.createTextNode(Integer.toString(GetA2dpVolumeBoost()));
						a2dpVolumeBoost.appendChild(a2dpVolumeBoostValue);
					}

					if (usesVersion2Format)
					{
						// <A2dp_Preferred_Device_Priority>
						int a2dpPreferredDeviceIndex = GetA2dpPreferredDeviceIndex();
						// Stays -1 when there is no preferred device or when its storage slot is
						// not found in the priority list. Example: if the preferred device sits in
						// slot 2 and priority 0 maps to slot 0 and priority 1 to slot 2, the loop
						// stops at i = 1 and writes 1.
						int a2dpPreferredDevicePriority = -1;
						if (a2dpPreferredDeviceIndex >= 0) {
							int numDevices = GetNumPairedDevices();
							for (int i = 0; a2dpPreferredDevicePriority == -1 && i < numDevices; i++) {
								if (GetPairedDeviceIndexFromPriority(i) == a2dpPreferredDeviceIndex) {
									a2dpPreferredDevicePriority = i;
								}
							}
						}
						Element a2dpPreferredDevicePriorityElem = doc.createElement("A2dp_Preferred_Device_Priority");
						jbSettings.appendChild(a2dpPreferredDevicePriorityElem);
						Text a2dpPreferredDevicePriorityValue = doc.createTextNode(Integer.toString(a2dpPreferredDevicePriority));
						a2dpPreferredDevicePriorityElem.appendChild(a2dpPreferredDevicePriorityValue);
					}

					// <Paired_Device_List> or <Paired_Device_List_v2>
					Element pairedDeviceList = doc.createElement(usesVersion2Format ? "Paired_Device_List_v2" : "Paired_Device_List");
					jbSettings.appendChild(pairedDeviceList);

					// don't read-and-write-back each paired-device-specific profile volume/type PSKEY for each paired device - just do it once for the whole device
					byte[] profileVolumePsKeyBytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR33);

					int numDevices = GetNumPairedDevices();
					// Walks the devices in connection-priority order, so the XML list is ordered
					// by priority and not by storage slot. A priority that maps to -1 is skipped.
					for (int i = 0; i < numDevices; i++) {
						int pairedDeviceIndex = GetPairedDeviceIndexFromPriority(i);

						// extract BD-ADDR/link-key/link-type/trusted-record and convert them to strings for user display
						if (pairedDeviceIndex >= 0) {
							byte[] pairDeviceSettingsPSKeyBytes = ReadPSKeyBytes(GetPsKeyForPairedDevice(pairedDeviceIndex));
							if (pairDeviceSettingsPSKeyBytes != null) {

								String btMacAddrStr = GetBTAddressForPSKeyBytes(pairDeviceSettingsPSKeyBytes);				
								byte[] linkKeyBytes = GetPairedDeviceLinkKeyForPSKeyBytes(pairDeviceSettingsPSKeyBytes);
								byte linkType = GetPairedDeviceLinkTypeForPSKeyBytes(pairDeviceSettingsPSKeyBytes);
								byte trustedRecord = GetPairedDeviceTrustedRecordForPSKeyBytes(pairDeviceSettingsPSKeyBytes);
								String pairedDeviceName = GetPairedDeviceNameForPSKeyBytes(pairDeviceSettingsPSKeyBytes);
								int hfpVolume = GetPairedDeviceHfpVolumeForPSKeyBytes(usesVersion2Format, pairedDeviceIndex, profileVolumePsKeyBytes);
								PairedDeviceHfpProfileType hfpProfileType = GetPairedDeviceHfpProfileTypeForPSKeyBytes(usesVersion2Format, pairedDeviceIndex, profileVolumePsKeyBytes);

								// A record is written only when it has an address, a non-empty
								// name and a link key. A PSKEY shorter than 44 bytes gives a null
								// name and is therefore left out.
								if (btMacAddrStr != null && btMacAddrStr.length() > 0 &&
										pairedDeviceName != null && pairedDeviceName.length() > 0 &&
										linkKeyBytes != null) {

									// this PSKEY has them all - just add one paired-device node

									// <Paired_Device>
									Element pairedDevice = doc.createElement("Paired_Device");
									pairedDeviceList.appendChild(pairedDevice);

									// <Bluetooth_address>
									Element btMacAddrElem = doc.createElement("Bluetooth_address");
									pairedDevice.appendChild(btMacAddrElem);
									Text btMacAddrValue = doc.createTextNode(btMacAddrStr);
									btMacAddrElem.appendChild(btMacAddrValue);

									// <Link_key>
									Element linkKeyElem = doc.createElement("Link_key");
									pairedDevice.appendChild(linkKeyElem);
									String linkKeyStr = new String();
									// Renders the 16 key bytes as 32 lowercase hex digits, padding
									// each byte to two digits, so a byte 0x0A becomes "0a".
									for (int j = 0; j < 16; j++) {
										String byteStr = Integer.toHexString((int) (linkKeyBytes[j] & 0xff));
										if (byteStr.length() == 1) {
											linkKeyStr += "0";
										}
										linkKeyStr += byteStr;
									}
									Text linkKeyValue = doc.createTextNode(linkKeyStr);
									linkKeyElem.appendChild(linkKeyValue);

									// <Link_type>
									Element linkTypeElem = doc.createElement("Link_type");
									pairedDevice.appendChild(linkTypeElem);
									// Masking with 0xff prints the byte as an unsigned 0..255
									// value instead of a negative number.
									Text linkTypeValue = doc.createTextNode(Integer.toString((int) (linkType & 0xff)));
									linkTypeElem.appendChild(linkTypeValue);

									// <Trusted_record>
									Element trustedRecordElem = doc.createElement("Trusted_record");
									pairedDevice.appendChild(trustedRecordElem);
									Text trustedRecordValue = doc.createTextNode(Integer.toString((int) (trustedRecord & 0xff)));
									trustedRecordElem.appendChild(trustedRecordValue);

									// <Name>
									Element nameElem = doc.createElement("Name");
									pairedDevice.appendChild(nameElem);
									Text pairedDeviceNameValue = doc.createTextNode(pairedDeviceName);
									nameElem.appendChild(pairedDeviceNameValue);

									// <Volume> or <Hfp_volume>
									Element hfpVolumeElem = doc.createElement(usesVersion2Format ? "Hfp_volume" : "Volume");
									pairedDevice.appendChild(hfpVolumeElem);
									Text hfpVolumeValue = doc.createTextNode(Integer.toString(hfpVolume));
									hfpVolumeElem.appendChild(hfpVolumeValue);

									// <Profile_type> or <Hfp_profile_type>
									Element hfpProfileTypeElem = doc.createElement(usesVersion2Format ? "Hfp_profile_type" : "Profile_type");
									pairedDevice.appendChild(hfpProfileTypeElem);
									Text hfpProfileTypeValue = doc.createTextNode(hfpProfileType.toString());
									hfpProfileTypeElem.appendChild(hfpProfileTypeValue);

									if (usesVersion2Format)
									{
										// extract A2DP stuff
										int a2dpVolume = GetPairedDeviceA2dpVolumeForPSKeyBytes(pairedDeviceIndex, profileVolumePsKeyBytes);
										boolean a2dpSelected = GetPairedDeviceA2dpSelectedForPSKeyBytes(pairedDeviceIndex, profileVolumePsKeyBytes);
										byte    a2dpSeid = GetPairedDeviceA2dpSeidForPSKeyBytes(pairedDeviceIndex, profileVolumePsKeyBytes);

										// <A2dp_volume>
										Element a2dpVolumeElem = doc.createElement("A2dp_volume");
										pairedDevice.appendChild(a2dpVolumeElem);
										Text a2dpVolumeValue = doc.createTextNode(Integer.toString(a2dpVolume));
										a2dpVolumeElem.appendChild(a2dpVolumeValue);

										// <A2dp_profile_selected>
										Element a2dpProfileSelectedElem = doc.createElement("A2dp_profile_selected");
										pairedDevice.appendChild(a2dpProfileSelectedElem);
										Text a2dpProfileSelectedValue = doc.createTextNode(a2dpSelected ? "true" : "false");
										a2dpProfileSelectedElem.appendChild(a2dpProfileSelectedValue);

										// <A2dp_seid>
										Element a2dpSeidElem = doc.createElement("A2dp_seid");
										pairedDevice.appendChild(a2dpSeidElem);
										// The SEID comes from the low two bits of the slot's
										// second byte, so the written value is always 0..3.
										Text a2dpSeidValue = doc.createTextNode(Integer.toString(a2dpSeid));
										a2dpSeidElem.appendChild(a2dpSeidValue);
									}
								}	
							}
						}
					}
				}
			}
		}

		return doc;
	}


	/**
	 * Zero here and null in the two strings below mean "not read yet". ConnectSerialPort and
	 * DisconnectSerialPort reset all three, so a new headset is read afresh.
	 */
	private int mHeadsetVersion = 0; // 0 means not read yet
	private String mHardwareVersion = null;
	private String mSoftwareVersion = null;

	public boolean LoadSettingsXML(Document doc) {
		// doc must not be null, because getDocumentElement is called on it directly.
		Element rootElem = doc.getDocumentElement();
		return LoadSettingsXMLfromRootElem(rootElem);
	}

	public boolean LoadSettingsXMLfromRootElem(Element rootElem) {
		boolean result = true;
		
		// Returns false only when the root element is null.
		if (rootElem == null)
		{
			result = false;
		}
		
		return result;
	}

	protected boolean HasMotionControl(String hardwareVersion)
	{
		// hardware versions with motion control start in "06"
		return hardwareVersion.startsWith("06");
	}

	protected int GetNumBytesOfPsKey(JBDeviceIds.PsKey psKey) {
		int result = 0;
		String hsVersion = null;
		// The lookup is made with a null headset version, and the returned pair holds the address
		// at [0] and the byte count at [1]. An unknown key gives 0.
		int[] psKeyAddrNumBytes = JBDeviceIds.GetPsKeyAddressNumbytes(hsVersion, psKey);
		if (psKeyAddrNumBytes != null) {
			result = psKeyAddrNumBytes[1];
		}
		return result;
	}


	protected int GetAddressForPsKey(JBDeviceIds.PsKey psKey) {
		int result = 0;
		String hsVersion = null;
		int[] psKeyAddrNumBytes = JBDeviceIds.GetPsKeyAddressNumbytes(hsVersion, psKey);
		if (psKeyAddrNumBytes != null) {
			result = psKeyAddrNumBytes[0];
		}
		return result;
	}

	// returns true if entire write succeeded
	protected boolean WritePSKeyBytes(JBDeviceIds.PsKey psKey, byte[] data) {
		boolean result = false;

		if (m_serialConnection != null) {
			int psKeyAddressRelative = 0;
			// Keys at or after DSP0 are placed right after the USR0..USR49 block, and all others
			// are measured from USR0. Example: if USR49 is 49 past USR0 and the key is DSP3, three
			// past DSP0, the relative address is (49 + 1) + 3 = 53.
			if (GetAddressForPsKey(psKey) >= GetAddressForPsKey(JBDeviceIds.PsKey.DSP0)) { // does this key come after USR49 and thus out-of-order?
				psKeyAddressRelative = (GetAddressForPsKey(JBDeviceIds.PsKey.USR49) - GetAddressForPsKey(JBDeviceIds.PsKey.USR0)) + 1;
				psKeyAddressRelative += (GetAddressForPsKey(psKey) - GetAddressForPsKey(JBDeviceIds.PsKey.DSP0));
			} else { // in-order - use relative address within configuration store
				psKeyAddressRelative = (GetAddressForPsKey(psKey) - GetAddressForPsKey(JBDeviceIds.PsKey.USR0));
			}
			// Both the relative address and the absolute USR0 address are passed, so the
			// connection gets the base of the configuration store as well as the offset.
			result = m_serialConnection.WritePSKeyBytes(psKeyAddressRelative, GetAddressForPsKey(JBDeviceIds.PsKey.USR0), data);
		}

		// verify write by reading back; a mismatch is only logged
		if (result) {
			// The read-back check only logs a mismatch; result stays true as long as the
			// connection reported a successful write. A null array and an empty array count as the
			// same zero length.
			int numBytes = (data == null ? 0 : data.length);
			byte[] dataRead = ReadPSKeyBytes(psKey);
			int dataReadNumBytes = (dataRead == null ? 0 : dataRead.length);
			if (dataRead == null || dataReadNumBytes != numBytes || (dataReadNumBytes > 0 && JBUtils.ArraysEquals(data, dataRead) == false)) {
				JBDebug.print("WritePSKeyBytes failed read-back check");
			}
		}

		return result;
	}

	/**
	 * The byte count comes from the address table, not from the headset. With no connection the
	 * result is null, and callers treat that the same as an absent key.
	 */
	protected byte[] ReadPSKeyBytes(JBDeviceIds.PsKey psKey) {
		byte[] result = null;
		if (m_serialConnection != null) {
			int numBytes = GetNumBytesOfPsKey(psKey);
			result = m_serialConnection.ReadPSKeyBytes(GetAddressForPsKey(psKey), numBytes);
		}

		return result;
	}

	/**
	 * Returns the bits msbBitPos..lsbBitPos of the 16-bit word at wordPos as an unsigned value.
	 * Parameters out of range, a missing key or a key too short to hold the word all give 0, which
	 * cannot be told apart from a stored 0.
	 */
	protected int ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey psKey, int wordPos, int msbBitPos, int lsbBitPos) {
		int result = 0;

		// sanity check parameters
		if (msbBitPos >= 16 || lsbBitPos >= 16 || msbBitPos < lsbBitPos) {
			result = 0;
		} else {

			byte[] psKeyBytes = ReadPSKeyBytes(psKey);
			// Word wordPos covers bytes 2*wordPos and 2*wordPos+1, so the key needs at least
			// 2*(wordPos+1) bytes; wordPos 5 needs 12.
			if (psKeyBytes != null && psKeyBytes.length >= ((wordPos + 1) * 2)) {
				// Words are big-endian: the first byte is the high half.
				int psKeyWord = ((psKeyBytes[(wordPos * 2)] & 0xff) << 8) | ((psKeyBytes[(wordPos * 2) + 1] & 0xff));
				// The mask keeps bits msb..0 and the shift drops the bits below lsb. Example: word
				// 0x0C05 with msb = lsb = 11 gives (0x0C05 & 0x0FFF) >> 11 = 0x0C05 >> 11 = 1.
				int mask = (1 << (msbBitPos + 1)) - 1;
				result = (psKeyWord & mask) >> lsbBitPos;
			}
		}

		return result;
	}

	/**
	 * Read-modify-write of the whole key: the other bits and words are written back as read, so a
	 * change to one bit of USR34 or DSP8 rewrites every setting in that key. newValue is shifted
	 * without masking, so it must fit in msb - lsb + 1 bits.
	 */
	protected boolean WritePSKeyBitfieldUInt(JBDeviceIds.PsKey psKey, int wordPos, int msbBitPos, int lsbBitPos, int newValue) {
		boolean result = false;

		// sanity check parameters
		if (msbBitPos >= 16 || lsbBitPos >= 16 || msbBitPos < lsbBitPos) {
			result = false;
		} else {

			byte[] psKeyBytes = ReadPSKeyBytes(psKey);
			int psKeyBytesLength = (psKeyBytes == null ? 0 : psKeyBytes.length);

			// grow our byte array, because if we read an empty, then psKeyBytesLength will be zero
			if (psKeyBytes == null || psKeyBytesLength < ((wordPos + 1) * 2)) {
				int newPsKeyBytesLength = (wordPos + 1) * 2;
				byte[] newPsKeyBytes = new byte[newPsKeyBytesLength];
				if (psKeyBytes != null) {
					System.arraycopy(psKeyBytes, 0, newPsKeyBytes, 0, psKeyBytesLength);
				}
				psKeyBytes = newPsKeyBytes;
			}

			int psKeyWord = ((psKeyBytes[(wordPos * 2)] & 0xff) << 8) | (psKeyBytes[(wordPos * 2) + 1] & 0xff);
			// Here the mask is the field width. Example: msb 1, lsb 0 gives mask 3; writing 2
			// clears bits 1..0 and then sets bit 1.
			int mask = (1 << ((msbBitPos + 1) - lsbBitPos)) - 1;
			psKeyWord &= ~(mask << lsbBitPos); // clear old bit-field
			psKeyWord |= (newValue << lsbBitPos); // set new bit-field
			// Stored back big-endian, matching the read in ReadPSKeyBitfieldUInt.
			psKeyBytes[(wordPos * 2)] = (byte)(psKeyWord >> 8);
			psKeyBytes[(wordPos * 2) + 1] = (byte)(psKeyWord & 0xff);

			result = WritePSKeyBytes(psKey, psKeyBytes);
		}

		return result;
	}

	// Public Methods: Directly Supported Actions
	// ----------------------------------------------------------------------------

	public Integer GetBatteryTalkTimeMinutes() {
		// Returns a null Integer, not 0, when there is no connection.
		return (m_serialConnection != null ? m_serialConnection.GetBatteryTalkTimeMinutes() : null);
	}

	public boolean ResetRegistrations() {
		boolean result = false;
		if (m_serialConnection != null) {
			result = m_serialConnection.ResetRegistrations();
		}
		return result;
	}

	public boolean RegisterUserNotifications(boolean exclusive) {
		boolean result = false;
		if (m_serialConnection != null) {
			result = m_serialConnection.RegisterUserNotifications(exclusive);
		}
		return result;
	}

	public boolean CancelUserNotifications() {
		boolean result = false;
		if (m_serialConnection != null) {
			result = m_serialConnection.CancelUserNotifications();
		}
		return result;
	}

	public boolean RegisterHfpNotifications(boolean exclusive) {
		boolean result = false;
		if (m_serialConnection != null) {
			result = m_serialConnection.RegisterHfpNotifications(exclusive);
		}
		return result;
	}

	public boolean CancelHfpNotifications() {
		boolean result = false;
		if (m_serialConnection != null) {
			result = m_serialConnection.CancelHfpNotifications();
		}
		return result;
	}

	public boolean RegisterNotification(short messageIDbase, short messageIDmask, boolean exclusive) {
		return (m_serialConnection != null ? m_serialConnection.RegisterNotification(messageIDbase, messageIDmask, exclusive) : false);
	}

	public boolean CancelNotification(short messageIDbase, short messageIDmask) {
		return (m_serialConnection != null ? m_serialConnection.CancelNotification(messageIDbase, messageIDmask) : false);
	}

	// Public Methods: Indirectly Supported Actions
	// ----------------------------------------------------------------------------

	public String GetFriendlyName() {
		String result = null;

		byte[] psKeyBytes = ReadPSKeyBytes(JBDeviceIds.PsKey.DEVICE_NAME);
		if (psKeyBytes != null && psKeyBytes.length >= 0) {
			JBUtils.SwapBytesInPlace(psKeyBytes); // change byte swap from 16-bit to byte
			// Cuts the name at the first zero byte: after the cut the array length equals i, so
			// the loop ends. With no zero byte the whole key is used.
			for (int i = 0; i < psKeyBytes.length; i++) {
				if (psKeyBytes[i] == 0) {
					byte[] newPsKeyBytes = new byte[i];
					System.arraycopy(psKeyBytes, 0, newPsKeyBytes, 0, i);
					psKeyBytes = newPsKeyBytes;
				}
			}

			try {
				// "UTF8" is a charset alias every Java platform must support, so the catch is not
				// expected to run; if it did, result would stay null.
				result = new String(psKeyBytes, "UTF8");
			} catch (UnsupportedEncodingException ex) {}
		}

		return result;
	}

	// if name is null, then treat as empty string
	public boolean SetFriendlyName(String name) {

		if (name == null) {
			name = new String();
		}

		// cull name based on how many bytes it is in persistent store
		int maxNumBytes = GetNumBytesOfPsKey(JBDeviceIds.PsKey.DEVICE_NAME) - 1;
		try {
			// Trims one char at a time until the UTF-8 encoding fits, so a name ending in a
			// two-byte character such as "é" may lose more bytes than one per step.
			while (name.getBytes("UTF8").length > maxNumBytes) {
				name = name.substring(0, name.length() - 1); // strip off last character
			}
		} catch (UnsupportedEncodingException ex) {}

		// set it
		boolean result = false;
		if (m_serialConnection != null) {
			// cull name to less than 32 bytes for the headset
			try {
				// A second, fixed cap: the name sent must be at most 31 UTF-8 bytes, whatever the
				// key size allows.
				while (name.getBytes("UTF8").length >= 32) {
					name = name.substring(0, name.length() - 1); // strip off last character
				}
			} catch (UnsupportedEncodingException ex) {}
			// The name goes through a connection command, not through WritePSKeyBytes, so no
			// read-back check is done.
			result = m_serialConnection.ChangeHeadsetFriendlyName(name);
		}

		return result;
	}

	public int[] GetBatteryMillivoltLevelsJamberry() {
		int[] result = null;
		
		// the "USR0" PSKEY holds the voltage levels in 20mV increments
		byte[] pskey0 = ReadPSKeyBytes(JBDeviceIds.PsKey.USR0);
		// Each of the first five bytes is a level in 20 mV steps, read unsigned; a byte of 180
		// (0xB4) gives 3600 mV.
		if (pskey0 != null && pskey0.length >= 5) {
			result = new int[5];
			result[0] = (pskey0[0] & 0xff) * 20;
			result[1] = (pskey0[1] & 0xff) * 20;
			result[2] = (pskey0[2] & 0xff) * 20;
			result[3] = (pskey0[3] & 0xff) * 20;
			result[4] = (pskey0[4] & 0xff) * 20;
		}
		
		return result;
	}
	
	public int[] GetBatteryMillivoltLevelsEames() {
		int[] result = null;
		
		// the "USR0" PSKEY holds the voltage levels in 20mV increments
		byte[] pskey0 = ReadPSKeyBytes(JBDeviceIds.PsKey.USR0);
		if (pskey0 != null && pskey0.length >= 7) {
			result = new int[5];
			// Same 20 mV scaling, but the levels come from bytes 3, 2, 4, 5 and 6 in that order,
			// so the key must hold at least 7 bytes.
			result[0] = (pskey0[3] & 0xff) * 20;
			result[1] = (pskey0[2] & 0xff) * 20;
			result[2] = (pskey0[4] & 0xff) * 20;
			result[3] = (pskey0[5] & 0xff) * 20;
			result[4] = (pskey0[6] & 0xff) * 20;
		}
		
		return result;
	}
	
	
	public boolean ToggleLiveAudio() {
		boolean result = false;

		if (m_serialConnection != null) {
			result = m_serialConnection.PostMessage(JBDeviceIds.HSEvent.EventToggle3dA2dp, null, 0);
			JBDebug.print("ToggleLiveAudio - result is " + (result ? "true" : "false"));
		}

		return result;
	}

	public boolean TurnLiveAudioOn() {
		boolean result = false;

		if (m_serialConnection != null) {
			result = m_serialConnection.PostMessage(JBDeviceIds.HSEvent.Event3dA2dpOn, null, 0);
			JBDebug.print("TurnLiveAudioOn - result is " + (result ? "true" : "false"));
		}

		return result;		
	}

	public boolean TurnLiveAudioOff() {
		boolean result = false;

		if (m_serialConnection != null) {
			result = m_serialConnection.PostMessage(JBDeviceIds.HSEvent.Event3dA2dpOff, null, 0);
			JBDebug.print("TurnLiveAudioOff - result is " + (result ? "true" : "false"));
		}

		return result;
	}

	public boolean HasLiveAudioFeature() {
		boolean result = false;

		if (m_serialConnection != null) {
			// The feature flag is bit 10 of the first USR34 word.
			int val = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 10, 10);
			JBDebug.print("HasLiveAudioFeature - " + (val == 1 ? "Yes" : "No"));
			result = (val == 1);
		}

		return result;
	}

	public boolean IsLiveAudioEnabled() {
		boolean result = false;

		if (m_serialConnection != null) {
			// The enabled state is bit 0 of the first DSP8 word, the same word that holds the
			// TapTap and shake bits.
			int val = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 0, 0);
			JBDebug.print("IsLiveAudioEnabled - " + (val == 1 ? "Yes" : "No"));
			result = (val == 1);
		}

		return result;
	}

	// stored in bits 1..0
	public int GetSPPMode() {
		return ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR30, 0, 1, 0);
	}

	// stored in bits 1..0
	public boolean SetSPPMode(int mode) {
		// Masking with 3 keeps the value inside the two-bit field, so a mode of 5 is stored as 1.
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR30, 0, 1, 0, (mode & 3));
	}

	// stored in bit
	public boolean GetVoiceAnnouncementMode() {
		// Bit 15 of the first DSP3 word; bit 14 of the same word is the caller-ID setting.
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP3, 0, 15, 15);
		return (modeVal == 1);
	}

	public boolean SetVoiceAnnouncementMode(boolean requestedMode) {
		int bitValue = (requestedMode ? 1 : 0);
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP3, 0, 15, 15, bitValue);
	}

	// stored in bit
	public boolean GetVoiceCallerIDMode() {
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP3, 0, 14, 14);
		return (modeVal == 1);
	}

	public boolean SetVoiceCallerIDMode(boolean requestedMode) {
		int bitValue = (requestedMode ? 1 : 0);
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP3, 0, 14, 14, bitValue);
	}

	// stored in bit
	public boolean GetA2dpEnabled() {
		boolean result = true;

		if (UsesVersion2Format()) {
			// Word 5 of USR15 is bytes 10 and 11; bit 0 is the A2DP switch. A short or missing key
			// reads as 0, which gives false.
			int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR15, 5, 0, 0);
			if (modeVal != 1) {
				result = false;
			}
		} else {
			result = false; // old-style formats always have A2DP disabled
		}

		return result;
	}

	public boolean SetA2dpEnabled(boolean requestedMode) {
		boolean result = false;

		if (UsesVersion2Format()) {
			int bitValue = (requestedMode ? 1 : 0);
			result = WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR15, 5, 0, 0, bitValue);
		} else {
			// In old format only a request to disable counts as success; a request to enable
			// returns false and writes nothing.
			if (!requestedMode) {
				result = true; // old-style formats always have A2DP disabled, so caller does not need to do anything
			}
		}

		return result;
	}

	// stored in bit
	public HeadsetButtonMode GetHeadsetButtonMode() {
		HeadsetButtonMode result = null;

		if (UsesVersion2Format()) {
			int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 11, 11);
			// Bit 11 of the first USR34 word: 0 means NoiseshieldToggle and 1 means
			// VolumeAdjustment.
			result = (modeVal == 0 ? HeadsetButtonMode.NoiseshieldToggle : HeadsetButtonMode.VolumeAdjustment);
		} else {
			result = HeadsetButtonMode.VolumeAdjustment; // old-style formats always had this behavior
		}

		return result;
	}

	public boolean SetHeadsetButtonMode(HeadsetButtonMode requestedMode) {
		boolean result = false;

		if (UsesVersion2Format()) {
			// A null or unknown mode writes 0, which selects NoiseshieldToggle.
			int modeVal = 0;
			if (requestedMode == HeadsetButtonMode.NoiseshieldToggle) {
				modeVal = 0;
			} else if (requestedMode == HeadsetButtonMode.VolumeAdjustment) {
				modeVal = 1;
			}
			result = WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 11, 11, modeVal);
		} else {
			if (requestedMode == HeadsetButtonMode.VolumeAdjustment) {
				result = true; // old-style formats always had this behavior
			}
		}

		return result;
	}

	// derived from the top volume level stored at byte 62 of USR16
	public int GetA2dpVolumeBoost() {
		int result =0;

		if (UsesVersion2Format()) {
			byte[] psKeyBytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR16);
			if (psKeyBytes != null && psKeyBytes.length >= 64) {
				// Byte 62 is the level byte of the 16th entry (15 * 4 + 2), the top of the curve
				// written by SetA2dpVolumeBoost; a top level of 18 gives a boost of 3.
				byte maxLevel = psKeyBytes[62];
				result = (maxLevel >= 15 ? maxLevel - 15 : 0);
			}
		} else {
			result = 0; // old-style formats did not have any variable volume settings
		}

		return result;
	}

	public boolean SetA2dpVolumeBoost(int volumeBoost) {
		boolean result = false;

		// only version 2 firmwares support adjustable volume boost
		if (UsesVersion2Format()) {
			// only values between 0 and 8 are supported
			if (volumeBoost >= 0 && volumeBoost <= 8) {
				byte[] psKeyBytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR16);
				if (psKeyBytes != null && psKeyBytes.length >= 64) {
					byte currentLevel = 0;
					// Rewrites the level byte (offset 2) of each of the 16 four-byte entries as a
					// rising curve with steps of 2 for the first volumeBoost entries and 1 after.
					// For boost 3 the levels run 0, 2, 4, 6, 7, 8, … and the last is 2*3 + 1*12 =
					// 18, which GetA2dpVolumeBoost reads back as 3. The other bytes of each entry
					// are kept.
					for (int i = 0; i < 16; i++) {
						psKeyBytes[(i * 4) + 2] = currentLevel;
						currentLevel += (i < volumeBoost ? 2 : 1);
					}
					result = WritePSKeyBytes(JBDeviceIds.PsKey.USR16, psKeyBytes);
				}
			}
		}

		return result;
	}

	public String GetA2dpPreferredDeviceBTAddress() {
		return GetBTAddressForPSKey(JBDeviceIds.PsKey.DSP6);
	}

	/**
	 * Returns the storage slot of the preferred device, not its priority, or -1 in old format or
	 * when no slot's address matches DSP6.
	 */
	public int GetA2dpPreferredDeviceIndex() {
		if (UsesVersion2Format()) {
			String preferredDeviceBTAddress = GetA2dpPreferredDeviceBTAddress();
			int numDevices = GetNumPairedDevices();
			for (int pairedDeviceIndex = 0; pairedDeviceIndex < numDevices; pairedDeviceIndex++) {
				// Addresses are compared as formatted strings, so both sides go through
				// GetBTAddressForPSKeyBytes and share its uppercase, colon-separated form.
				if (preferredDeviceBTAddress != null && preferredDeviceBTAddress.equals(GetBTAddressForPairedDevice(pairedDeviceIndex))) {
					return pairedDeviceIndex;
				}
			}
		}
		return -1;
	}

	public boolean SetA2dpPreferredDeviceIndex(int deviceIndex) {
		boolean result = false;

		if (UsesVersion2Format()) {
			// A negative index clears the preference by writing a zero-length key.
			if (deviceIndex < 0) {
				result = WritePSKeyBytes(JBDeviceIds.PsKey.DSP6, new byte[0]); // write empty PSKEY
			} else {
				int numDevices = GetNumPairedDevices();
				// An index at or past the count from GetNumPairedDevices writes nothing and
				// returns false.
				if (deviceIndex < numDevices) {
					byte[] btAddressBytes = GetBTAddressBytesForPSKey(GetPsKeyForPairedDevice(deviceIndex));
					if (btAddressBytes != null) {
						byte[] preferredA2dpDeviceBTInfoBytes = GetPSKeyBytesForBTAddress(btAddressBytes);
						if (preferredA2dpDeviceBTInfoBytes != null) {
							result = WritePSKeyBytes(JBDeviceIds.PsKey.DSP6, preferredA2dpDeviceBTInfoBytes);
						}
					}
				}
			}
		}

		return result;
	}

	public boolean SetA2dpPreferredDeviceBTAddress(String preferredDeviceBTAddress) {
		boolean result = false;
		if (preferredDeviceBTAddress == null || preferredDeviceBTAddress.length() == 0) {
			result = SetA2dpPreferredDeviceIndex(-1);
		} else {
			int numDevices = GetNumPairedDevices();
			for (int index = 0; index < numDevices; index++) {
				// The match is an exact string comparison against the uppercase, colon-separated
				// form, so a lowercase address never matches. With no match the method returns
				// false without writing.
				if (preferredDeviceBTAddress.equals(GetBTAddressForPSKey(GetPsKeyForPairedDevice(index)))) {
					result = SetA2dpPreferredDeviceIndex(index);
					return result;
				}
			}
		}
		return result;
	}

	// stored in bit
	public SpeedDialMode GetSpeedDialMode() {
		// Bit 2 of the first USR34 word: 0 is VoiceDial and 1 is StoredNumberDial.
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 2, 2);
		return (modeVal == 0 ? SpeedDialMode.VoiceDial : SpeedDialMode.StoredNumberDial);
	}

	public boolean SetSpeedDialMode(SpeedDialMode mode) {
		int bitValue = 0;
		// A null or unknown mode writes 0, which selects VoiceDial.
		if (mode == SpeedDialMode.VoiceDial) {
			bitValue = 0;
		} else if (mode == SpeedDialMode.StoredNumberDial) {
			bitValue = 1;
		}
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 2, 2, bitValue);
	}

	// stored in first two bytes of PSKEY as # of chars divided by 2
	public String GetStoredNumber() {
		String result = null;

		byte[] psKeyBytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR35);
		int psKeyBytesLength = (psKeyBytes == null ? 0 : psKeyBytes.length);
		if (psKeyBytes != null && psKeyBytesLength >= 2) {
			// The first two bytes are a big-endian count of 16-bit words, doubled to get bytes.
			// The count is clamped to the bytes actually present, so a count of 11 in a 22-byte
			// key reads 20 bytes.
			int numBytes = (((psKeyBytes[0] & 0xFF) * 256) + (psKeyBytes[1] & 0xFF)) * 2;
			if (numBytes > psKeyBytesLength - 2) {
				numBytes = psKeyBytesLength - 2;
			}
			byte[] stringBytes = new byte[numBytes];
			System.arraycopy(psKeyBytes, 2, stringBytes, 0, numBytes);

			// Cuts at the first zero byte, as in GetFriendlyName, which drops the padding after an
			// odd-length number.
			for (int i = 0; i < stringBytes.length; i++) {
				if (stringBytes[i] == 0) {
					byte[] newStringBytes = new byte[i];
					System.arraycopy(stringBytes, 0, newStringBytes, 0, i);
					stringBytes = newStringBytes;
				}
			}

			try {
				result = new String(stringBytes, "UTF8");
			} catch (UnsupportedEncodingException ex) {}
		}

		return result;
	}

	// stored in first two bytes of PSKEY as # of chars divided by 2
	public boolean SetStoredNumber(String phoneNumber) {
		boolean result = false;
		// Input with any character CleanUpPhoneNumber rejects returns false without writing.
		String ourCleanedUpPhoneNumber = CleanUpPhoneNumber(phoneNumber);
		if (ourCleanedUpPhoneNumber != null) {
			byte[] phoneNumberBytes = null;
			try {
				phoneNumberBytes = ourCleanedUpPhoneNumber.getBytes("UTF8");
			} catch (UnsupportedEncodingException ex) {}
			int numBytes = phoneNumberBytes.length;
			// Layout: byte 0 is left at zero, byte 1 holds the word count, and bytes 2..21 hold up
			// to 20 digit bytes with zero padding.
			byte[] psKeyBytes = new byte[22];
			// The word count rounds up and is taken before truncation. "555-1234" cleans to 7
			// bytes and stores count 4; reading back takes 8 bytes and cuts at the zero padding,
			// leaving 7. A 24-digit number stores count 12 but only 20 digits, and the read clamps
			// to those 20.
			psKeyBytes[1] = (byte)((numBytes + 1) / 2);
			if (numBytes > 20) { numBytes = 20; } // truncate so long numbers can still be set
			System.arraycopy(phoneNumberBytes, 0, psKeyBytes, 2, numBytes);
			result = WritePSKeyBytes(JBDeviceIds.PsKey.USR35, psKeyBytes);
		}

		return result;
	}

	// keeps digits, '*', '#' and '+', drops whitespace, parentheses and dashes; returns null for any other character
	public static String CleanUpPhoneNumber(String phoneNumber) {
		String result = null;
		if (phoneNumber == null) {
			result = null;
		} else {
			result = new String();
			for (int i = 0; i < phoneNumber.length(); i++) {
				char c = phoneNumber.charAt(i);
				// Character.isDigit also accepts non-ASCII Unicode digits, which are kept as they
				// are.
				boolean isDigit = Character.isDigit(c) || c == '*' || c == '#' || c == '+';
				boolean isWhiteSpace = JBUtils.CharacterIsWhiteSpace(c);
				boolean isOtherIgnoredChar = (c == '(' || c == ')' || c == '-');
				boolean isIgnoredChar = (isWhiteSpace || isOtherIgnoredChar);
				// Example: "+1 (555) 123-4567" becomes "+15551234567", while "555-CALL" gives
				// null. An empty input gives an empty string, not null.
				if (isDigit) { result += c; } else if (!isIgnoredChar) { result = null; break; }
			}
		}			

		return result;
	}		

	public static boolean IsValidPhoneNumberFormat(String phoneNumber) {
		return CleanUpPhoneNumber(phoneNumber) != null;
	}				

	// stored in bit
	public boolean GetAutoEnumerationMode() {
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 14, 14);
		return (modeVal == 1);
	}

	// stored in bit
	public boolean SetAutoEnumerationMode(boolean modeBool) {
		int bitValue = (modeBool ? 1 : 0);
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 14, 14, bitValue);
	}

	// stored in bit
	public boolean GetMultipointSetting() {
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 0, 0);
		return (modeVal == 1);
	}

	// stored in bit
	public boolean SetMultipointSetting(boolean modeBool) {
		int bitValue = (modeBool ? 1 : 0);
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 0, 0, bitValue);
	}

	// stored in bit
	public boolean GetTapTapMode() {
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 11, 11);
		return (modeVal == 1);
	}

	// stored in bit
	public boolean SetTapTapMode(boolean modeBool) {
		int bitValue = (modeBool ? 1 : 0);
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 11, 11, bitValue);
	}

	// stored in bit
	public boolean GetShakeShakeMode() {
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 12, 12);
		return (modeVal == 1);
	}

	// stored in bit
	public boolean SetShakeShakeMode(boolean modeBool) {
		int bitValue = (modeBool ? 1 : 0);
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 12, 12, bitValue);
	}

	// stored in bit
	public boolean GetMultiShakeMode() {
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 13, 13);
		return (modeVal == 1);
	}

	// stored in bit
	public boolean SetMultiShakeMode(boolean modeBool) {
		int bitValue = (modeBool ? 1 : 0);
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 13, 13, bitValue);
	}

	// Public Methods: Device Info
	// ----------------------------------------------------------------------------

	// maps paired-device-index to paired-device-PSKey
	protected static JBDeviceIds.PsKey GetPsKeyForPairedDevice(int pairedDeviceIndex) {
		JBDeviceIds.PsKey result = null;
		
		// Storage slots 0..7 map to USR42..USR49, so at most eight paired devices exist. Any other
		// index gives null.
		switch(pairedDeviceIndex) {
			case 0: result = JBDeviceIds.PsKey.USR42; break;
			case 1: result = JBDeviceIds.PsKey.USR43; break;
			case 2: result = JBDeviceIds.PsKey.USR44; break;
			case 3: result = JBDeviceIds.PsKey.USR45; break;
			case 4: result = JBDeviceIds.PsKey.USR46; break;
			case 5: result = JBDeviceIds.PsKey.USR47; break;
			case 6: result = JBDeviceIds.PsKey.USR48; break;
			case 7: result = JBDeviceIds.PsKey.USR49; break;
			default: break;
		}

		return result;
	}

	public String GetBTAddressForPairedDevice(int pairedDeviceIndex) {
		return GetBTAddressForPSKey(GetPsKeyForPairedDevice(pairedDeviceIndex));
	}

	protected static String GetPairedDeviceNameForPSKeyBytes(byte[] psKeyBytes) {
		String result = null;

		// The name starts at byte 44 and uses only the second byte of each 16-bit word, so a
		// 60-byte key can hold (60 - 44) / 2 = 8 name bytes.
		if (psKeyBytes != null && psKeyBytes.length >= 44) {
			int maxNumBytes = (psKeyBytes.length - 44) / 2;
			byte[] nameBytes = new byte[maxNumBytes];
			int numBytes = 0;
			boolean nullFound = false;
			// numBytes stops at the index of the first zero byte, so the zero is not included.
			// With name bytes 'A', 'B', 0 it ends at 2 and the name is "AB".
			for (int i = 0; i < maxNumBytes && !nullFound; i++) {
				nameBytes[i] = psKeyBytes[(i * 2) + 44 + 1];
				numBytes = i;
				if (nameBytes[i] == 0) {
					nullFound = true;
				}
			}
			if (!nullFound) {
				numBytes = maxNumBytes;
			}

			try {
				result = new String(nameBytes, 0, numBytes, "UTF8");
			} catch (UnsupportedEncodingException ex) {}
		}

		return result;
	}

	protected static byte[] GetPairedDeviceLinkKeyForPSKeyBytes(byte[] psKeyBytes) {
		byte[] result = null;
		
		// The 16 key bytes are the second byte of each word from byte 8, that is bytes 9, 11, …,
		// 39.
		if (psKeyBytes != null && psKeyBytes.length >= 40) {
			result = new byte[16];

			for (int i = 0; i < 16; i++) {
				result[i] = psKeyBytes[(i * 2) + 8 + 1];
			}
		}

		return result;
	}
	
	protected static byte GetPairedDeviceTrustedRecordForPSKeyBytes(byte[] psKeyBytes) {
		byte result = 0;
		
		// The trusted-record byte is byte 41 and the link type below is byte 43; each read needs
		// the key to reach that byte, and 0 is returned otherwise.
		if (psKeyBytes != null && psKeyBytes.length > 41) {
			result = psKeyBytes[2*20 + 1];
		}
		
		return result;
	}
	
	protected static byte GetPairedDeviceLinkTypeForPSKeyBytes(byte[] psKeyBytes) {
		byte result = 0;

		if (psKeyBytes != null && psKeyBytes.length > 43) {
			result = psKeyBytes[2*21 + 1];
		}

		return result;
	}

	public String GetPairedDeviceName(int pairedDeviceIndex) {
		byte[] psKeyBytes = ReadPSKeyBytes(GetPsKeyForPairedDevice(pairedDeviceIndex));

		return GetPairedDeviceNameForPSKeyBytes(psKeyBytes);
	}

	// examines signature of PSKey 8 to determine version
	protected boolean UsesVersion2Format() {
		boolean result = false;
		byte[] psKeyBytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR8);
		if (psKeyBytes != null && psKeyBytes.length >= 12) {
			// The high bit of the first USR8 byte marks the version 2 format.
			if ((psKeyBytes[0] & (1 << 7)) != 0) {
				result = true;
			}

			// special-case signature that counts as version 2 even though its high bit is not set
			byte[] psKeyBytesSpecialCase = new byte[12];
			psKeyBytesSpecialCase[ 0] = (byte)0x58; psKeyBytesSpecialCase[ 1] = (byte)0x32; psKeyBytesSpecialCase[ 2] = (byte)0x01; psKeyBytesSpecialCase[ 3] = (byte)0x65;
			psKeyBytesSpecialCase[ 4] = (byte)0x11; psKeyBytesSpecialCase[ 5] = (byte)0x30; psKeyBytesSpecialCase[ 6] = (byte)0x09; psKeyBytesSpecialCase[ 7] = (byte)0x03;
			psKeyBytesSpecialCase[ 8] = (byte)0x19; psKeyBytesSpecialCase[ 9] = (byte)0x10;
			// A 12-byte key that JBUtils.ArraysEquals finds equal to this fixed signature also
			// counts as version 2. The last two bytes of the signature are zero.
			if (JBUtils.ArraysEquals(psKeyBytes, psKeyBytesSpecialCase) == true)
			{
				result = true;
			}
		}

		return result;
	}

	protected static int GetPairedDeviceHfpVolumeForPSKeyBytes(boolean usesVersion2Format, int pairedDeviceIndex, byte[] psKeyBytes) {
		int result =0;

		// Version 2 uses two bytes per slot and the old format one, so slot 3 reads byte 6 or byte
		// 3. The HFP volume is that byte's high nibble, 0..15.
		if (pairedDeviceIndex < 8) {
			if (psKeyBytes != null && psKeyBytes.length >= (usesVersion2Format ? 16 : 8)) {
				result = (((int)psKeyBytes[(usesVersion2Format ? 2 : 1) * pairedDeviceIndex] >> 4) & 0xf);
			}
		}

		return result;
	}

	private static class PairedDeviceHfpProfileType extends JBUtils.Enum {
		private PairedDeviceHfpProfileType(String m) { m_name = m; }
		public static final PairedDeviceHfpProfileType hfp_no_profile = new PairedDeviceHfpProfileType("hfp_no_profile");
		public static final PairedDeviceHfpProfileType hfp_headset_profile = new PairedDeviceHfpProfileType("hfp_headset_profile");
		public static final PairedDeviceHfpProfileType hfp_handsfree_profile = new PairedDeviceHfpProfileType("hfp_handsfree_profile");
		public static final PairedDeviceHfpProfileType hfp_handsfree_15_profile = new PairedDeviceHfpProfileType("hfp_handsfree_15_profile");
	}
	protected static PairedDeviceHfpProfileType GetPairedDeviceHfpProfileTypeForPSKeyBytes(boolean usesVersion2Format, int pairedDeviceIndex, byte[] psKeyBytes) {
		PairedDeviceHfpProfileType result = PairedDeviceHfpProfileType.hfp_no_profile;

		if (pairedDeviceIndex < 8) {
			if (psKeyBytes != null && psKeyBytes.length >= (usesVersion2Format ? 16 : 8)) {
				// The profile type is the low two bits of the same byte, so only values 0..3
				// occur.
				switch (psKeyBytes[(usesVersion2Format ? 2 : 1) * pairedDeviceIndex] & 0x3) {
				case 0: result = PairedDeviceHfpProfileType.hfp_no_profile; break;
				case 1: result = PairedDeviceHfpProfileType.hfp_headset_profile; break;
				case 2: result = PairedDeviceHfpProfileType.hfp_handsfree_profile; break;
				case 3: result = PairedDeviceHfpProfileType.hfp_handsfree_15_profile; break;
				default:  result = null; break;
				}
			}
		}

		return result;
	}

	protected static int GetPairedDeviceA2dpVolumeForPSKeyBytes(int pairedDeviceIndex, byte[] psKeyBytes) {
		int result =0;

		if (pairedDeviceIndex < 8) {
			if (psKeyBytes != null && psKeyBytes.length >= 16) {
				// The A2DP volume is the high nibble of the second byte of the slot's pair, so it
				// needs the 16-byte version 2 layout.
				result = (((int)psKeyBytes[1 + (2 * pairedDeviceIndex)] >> 4) & 0xf);
			}
		}

		return result;
	}

	protected static boolean GetPairedDeviceA2dpSelectedForPSKeyBytes(int pairedDeviceIndex, byte[] psKeyBytes) {
		boolean result = false;

		if (pairedDeviceIndex < 8) {
			if (psKeyBytes != null && psKeyBytes.length >= 16) {
				// A2DP selected is bit 2 of the slot's first byte, the byte that also holds HFP
				// volume and profile type.
				if ((psKeyBytes[0 + (2 * pairedDeviceIndex)] & 4) != 0) {
					result = true;
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	protected static byte GetPairedDeviceA2dpSeidForPSKeyBytes(int pairedDeviceIndex, byte[] psKeyBytes) {
		byte result = 0;

		if (pairedDeviceIndex < 8) {
			if (psKeyBytes != null && psKeyBytes.length >= 16) {
				result = (byte)((int)psKeyBytes[1 + (2 * pairedDeviceIndex)] & 0x03);
			}
		}

		return result;
	}

	// one byte per paired device: HFP volume in the high nibble, HFP profile type in the low bits
	protected static byte[] GetPSKeyBytesForDeviceNonA2DPVolumesProfileTypes(int[] hfpVolumes, PairedDeviceHfpProfileType[] hfpProfileTypes) {
		byte[] result = null;

		if (hfpVolumes != null && hfpProfileTypes != null && hfpVolumes.length == 8 && hfpProfileTypes.length == 8) {
			result = new byte[8];

			for (int i = 0; i < 8; i++) {
				byte hfpProfileTypeBits = 0;
				if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_no_profile) { hfpProfileTypeBits = 0; }
				else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_headset_profile) { hfpProfileTypeBits = 1; }
				else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_handsfree_profile) { hfpProfileTypeBits = 2; }
				else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_handsfree_15_profile) { hfpProfileTypeBits = 3; }
				// Example: volume 9 with the handsfree profile gives (9 << 4) | 2 = 0x92. A null
				// or unknown profile type encodes as 0.
				result[i] = (byte)(((hfpVolumes[i] & 0xf) << 4) | (hfpProfileTypeBits));
			}
		}

		return result;
	}

	// two bytes per paired device: HFP volume/A2DP-selected/HFP profile type, then A2DP volume/SEID
	protected static byte[] GetPSKeyBytesForDeviceA2DPVolumesProfileTypes(int[] hfpVolumes, PairedDeviceHfpProfileType[] hfpProfileTypes, int[] a2dpVolumes, boolean[] a2dpSelecteds, byte[] a2dpSeids) {
		byte[] result = null;

		if (hfpVolumes != null && hfpProfileTypes != null && a2dpVolumes != null && a2dpSelecteds != null && a2dpSeids != null && hfpVolumes.length == 8 && hfpProfileTypes.length == 8 && a2dpVolumes.length == 8 && a2dpSelecteds.length == 8 && a2dpSeids.length == 8) {
			result = new byte[16];

			for (int i = 0; i < 8; i++) {
				byte hfpProfileTypeBits = 0;
				if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_no_profile) { hfpProfileTypeBits = 0; }
				else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_headset_profile) { hfpProfileTypeBits = 1; }
				else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_handsfree_profile) { hfpProfileTypeBits = 2; }
				else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_handsfree_15_profile) { hfpProfileTypeBits = 3; }
				// First byte: volume 9, selected, handsfree gives 0x90 | 0x04 | 0x02 = 0x96.
				// Second byte: A2DP volume in the high nibble and the SEID in the low bits. The
				// SEID is not masked, so it must fit in the bits below the volume.
				result[0 + (2 * i)] = (byte)(((hfpVolumes[i] & 0xf) << 4) | ((a2dpSelecteds[i] ? 1 : 0) << 2) | (hfpProfileTypeBits));
				result[1 + (2 * i)] = (byte)(((a2dpVolumes[i] & 0xf) << 4) | (a2dpSeids[i]));
			}
		}

		return result;
	}

	public boolean ForgetPairedDevice(int pairedDeviceIndex) {
		return true;
	}

	// each PSKEY byte holds two 4-bit priorities, high nibble first
	protected static byte[] GetDeviceConnectionPrioritiesForPSKeyBytes(byte[] psKeyBytes) {
		// Each of up to four bytes holds two 4-bit entries, high nibble first, so 0x31 yields
		// entries 3 and 1. Missing bytes leave zeros, and a null key gives eight zeros.
		byte[] result = new byte[8];

		for (int i = 0; i < 4; i++) {
			if (psKeyBytes != null && i < psKeyBytes.length) {
				result[i * 2] = (byte)(((int)psKeyBytes[i] & 0xff) >> 4);
				result[(i * 2) + 1] = (byte)((int)psKeyBytes[i] & 0xf);
			}
		}

		return result;
	}

	protected int GetPairedDeviceIndexFromPriority(int priority) {
		int result = -1;

		if (priority < 8) {
			byte[] deviceConnectionHistoryBytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR41);
			// Reads USR41 again on every call. A key longer than 4 bytes, or a missing one, gives
			// -1, and priority must be 0..7 to index the 8 entries.
			if (deviceConnectionHistoryBytes != null && deviceConnectionHistoryBytes.length <= 4) {
				byte[] deviceConnectionHistory = GetDeviceConnectionPrioritiesForPSKeyBytes(deviceConnectionHistoryBytes);
				if (deviceConnectionHistory != null) {
					// Entries store slot + 1, with 0 meaning empty; an entry of 3 means storage
					// slot 2.
					int index = (int)deviceConnectionHistory[priority];
					if (index == 0) {
						result = -1;
					} else {
						result = index - 1;
					}
				}
			}
		}

		return result;
	}

	public int GetNumPairedDevices() {
		int result = 0;
		boolean foundEmpty = false;

		// Stops at the first slot whose address is missing or empty, and that slot's index becomes
		// the result; slots after a gap are never checked.
		for (int i = 0; !foundEmpty && i < 8; i++) {
			String addr = GetBTAddressForPSKey(GetPsKeyForPairedDevice(i));
			if (addr == null || addr.length() == 0) {
				foundEmpty = true;
				result = i;
			}
		}

		return result;
	}

	public String GetBTAddressForPridarix() {
		return GetBTAddressForPSKey(JBDeviceIds.PsKey.BDADDR);
	}

	public byte[] GetBTAddressBytesForPridarix() {
		return GetBTAddressBytesForPSKey(JBDeviceIds.PsKey.BDADDR);
	}

	protected static String GetBTAddressForPSKeyBytes(byte[] psKeyBytes) {
		return GetBTAddressForPSKeyBytes(psKeyBytes, ":");
	}

	/**
	 * Formats six bytes as two-digit uppercase hex joined by the separator, such as
	 * "00:1A:7D:DA:71:13" with ":".
	 */
	protected static String GetBTAddressForPSKeyBytes(byte[] psKeyBytes, String seperator) {
		String result = null;

		byte[] addr = GetBTAddressBytesForPSKeyBytes(psKeyBytes);
		if (addr != null && addr.length == 6)
		{
			result = new String();
			for (int i = 0; i < 6; i++)
			{
				if (i != 0)
				{
					result += seperator;
				}
				String byteStr = Integer.toHexString((int) (addr[i] & 0xff));
				if (byteStr.length() == 1) {
					result += "0";
				}
				result += byteStr.toUpperCase();
			}
		}

		return result;
	}

	// reorders the PSKEY's byte layout into the six address bytes
	protected static byte[] GetBTAddressBytesForPSKeyBytes(byte[] psKeyBytes) {
		byte[] result = null;

		if (psKeyBytes != null && psKeyBytes.length >= 8) {
			// The six address bytes come from PSKEY bytes 6, 7, 5, 1, 2, 3 in that order; bytes 0
			// and 4 are not used, and the key needs at least 8 bytes.
			result = new byte[] { psKeyBytes[6], psKeyBytes[7], psKeyBytes[5], psKeyBytes[1], psKeyBytes[2], psKeyBytes[3] };
		}

		return result;
	}

	// inverse of GetBTAddressBytesForPSKeyBytes
	protected static byte[] GetPSKeyBytesForBTAddress(byte[] btAddrBytes) {
		byte[] result = null;

		if (btAddrBytes != null && btAddrBytes.length == 6) 
		{
			// The inverse layout: bytes 0 and 4 are written as zero. Running the result through
			// GetBTAddressBytesForPSKeyBytes gives back the same six bytes, which is how
			// SetA2dpPreferredDeviceIndex copies a slot's address into DSP6.
			result = new byte[] { 0, btAddrBytes[3], btAddrBytes[4], btAddrBytes[5], 0, btAddrBytes[2], btAddrBytes[0], btAddrBytes[1] };
		}

		return result;
	}

	protected String GetBTAddressForPSKey(JBDeviceIds.PsKey theKey) {
		return GetBTAddressForPSKeyBytes(ReadPSKeyBytes(theKey));
	}

	protected byte[] GetBTAddressBytesForPSKey(JBDeviceIds.PsKey theKey) {
		return GetBTAddressBytesForPSKeyBytes(ReadPSKeyBytes(theKey));
	}

	// Public Methods: Hardware Properties
	// ----------------------------------------------------------------------------

	public int GetHeadsetVersion() {
		// Since 0 marks "not read", a failed query that returns 0 is not really cached and is
		// asked again on the next call.
		if (mHeadsetVersion != 0) {
			// we have a cached value, so just return that
			return mHeadsetVersion;
		} else {
			int result = 0;	// invalid value
			
			// send message to obtain version
			
			if (m_serialConnection != null)
			{
				result = m_serialConnection.GetHeadsetVersion();
			}

			// cache return value to avoid checking again
			mHeadsetVersion = result;
			
			return mHeadsetVersion;
		}
	}

	public String GetFirmwareVersion() {
		// A null result, from no connection or a key shorter than 12 bytes, is stored as null and
		// so read again next time.
		if (mSoftwareVersion != null) {
			// we already have the firmware version
			return mSoftwareVersion;
		} else {
			String result = null;

			byte[] psKeyBytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR8);
			if (psKeyBytes != null && psKeyBytes.length >= 12) {
				result = new String();
				for (int i = 0; i < 12; i++) {
					// A space goes before every even byte after the first, giving six groups of
					// four uppercase hex digits.
					if (i != 0 && (i % 2) == 0) {
						result += " ";
					}
					String byteStr = Integer.toHexString((int) (psKeyBytes[i] & 0xff)).toUpperCase();
					if (byteStr.length() == 1) {
						result += "0";
					}
					result += byteStr;
				}
			}

			mSoftwareVersion = result;
			return mSoftwareVersion;
		}
	}

	public String GetHardwareVersion() {
		if (mHardwareVersion != null) {
			return mHardwareVersion;
		} else {
			String result = null;

			byte[] psKeyDSP20bytes = ReadPSKeyBytes(JBDeviceIds.PsKey.DSP20);
			// Only a DSP20 key of exactly 8 bytes is formatted; any other length gives null and is
			// retried next call.
			if (psKeyDSP20bytes != null && psKeyDSP20bytes.length == 8)
			{
				result = new String();
				for (int i = 0; i < 8; i++)
				{
					String byteStr = Integer.toHexString((int) (psKeyDSP20bytes[i] & 0xff)).toUpperCase();
					if (byteStr.length() == 1) {
						result += "0";
					}
					result += byteStr;
					// The spaces after bytes 1, 3 and 5 give four groups of four hex digits, the
					// form HasMotionControl tests.
					if (i == 1 || i == 3 || i == 5) {
						result += " ";
					}
				}
			}

			mHardwareVersion = result;
			return mHardwareVersion;
		}

	}

	public String GetManufacturingDate() {
		String result = null;

		byte[] psKeyBytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR8);
		if (psKeyBytes != null && psKeyBytes.length >= 7) {
			result = new String();
			// The year is 2000 plus the low nibble of byte 6. Month and day are each two nibbles
			// printed one after the other as decimal digits, from byte 4 and byte 5. The value is
			// not cached.
			result += (int)(2000 + (psKeyBytes[6] & 0xf)) + "-";
			result += (psKeyBytes[4] >> 4);
			result += (psKeyBytes[4] & 0xf) + "-";
			result += (psKeyBytes[5] >> 4);
			result += (psKeyBytes[5] & 0xf);
		}

		return result;
	}

	public int GetBatteryMillivolts() {
		int millivolts = 0; // unknown/invalid millivolt level
		if (m_serialConnection != null)
		{
			Integer ret = m_serialConnection.GetBatteryMillivolts();

			if (ret != null) {
				// A null reply from the connection leaves the result at 0, the "unknown" value.
				millivolts = ret;
			}
		}

		return millivolts;
	}
	
	public JBDeviceIds.HSState[] GetHfpStates() {
		return (m_serialConnection == null ? null : m_serialConnection.GetHfpStates());
	}
	
	// Public Methods: Misc Actions
	// ----------------------------------------------------------------------------

	// currently only returns local/in-memory value of locate state
	public boolean IsLocateRunning() {
		// No query reaches the headset; the flag is changed only by SetLocateOn and SetLocateOff
		// on this object.
		return m_isLocateRunning;
	}

	public boolean SetLocateOn() {
		boolean result = false;

		if (m_serialConnection != null) {
			// The local flag is set only when the command succeeds.
			result = m_serialConnection.SetLocateOn();
			if (result)
				m_isLocateRunning = true;
		}

		return result;
	}

	public boolean SetLocateOff() {
		boolean result = false;

		if (m_serialConnection != null) {
			// The flag is cleared before the command, so it reads false even when the off command
			// fails.
			m_isLocateRunning = false;
			result = m_serialConnection.SetLocateOff();
		}

		return result;
	}

	// pairedDeviceBTAddress is currently not used
	public boolean DialPhoneNumber(String phoneNumber, byte[] pairedDeviceBTAddress) {
		boolean result = false;

		if (m_serialConnection != null) {
			try {
				// Sends the number twice, with 0 and then 1 as the second argument. The second
				// send happens only if the first succeeded, and its outcome is the result.
				result = m_serialConnection.DialPhoneNumber(phoneNumber.getBytes("UTF8"), 0);
				if (result) {
					if (m_serialConnection.DialPhoneNumber(phoneNumber.getBytes("UTF8"), 1)) {
						result = true;
					} else {
						result = false;
					}
				}
			} catch (UnsupportedEncodingException ex) {}
		}

		return result;
	}

	public boolean PlaySIN(int freq, int gain)
	{
		return (m_serialConnection != null ? m_serialConnection.PlaySIN(freq, gain) : false);
	}
	
	public boolean PlayTone(String tone)
	{
		return (m_serialConnection != null ? m_serialConnection.PlayTone(tone) : false);
	}
	
	public boolean EnableDSP(boolean on)
	{
		return (m_serialConnection != null ? m_serialConnection.EnableDSP(on) : false);
	}
	
	// Public Methods: Indirect Actions
	// ----------------------------------------------------------------------------

	public void EstablishConnection() {
		if (m_serialConnection != null)
		{
			m_serialConnection.EstablishConnection();
		}
	}

	public void InitiateVoiceDial() {
		if (m_serialConnection != null)
		{
			m_serialConnection.InitiateVoiceDial();
		}
	}

	public boolean IsHeadsetCallInProgress() {
		return (m_serialConnection != null ? m_serialConnection.IsHeadsetCallInProgress() : false);
	}

	// Protected Methods:
	// ----------------------------------------------------------------------------

	protected boolean RunTestPSKeyRW() {
		boolean result = false;
		// Toggles the speed-dial bit and reads it back. It leaves the headset in the opposite mode
		// from before, so running it changes a user setting.
		SpeedDialMode speedDialMode = GetSpeedDialMode();
		if (speedDialMode == SpeedDialMode.VoiceDial) {
			speedDialMode = SpeedDialMode.StoredNumberDial;
		} else {
			speedDialMode = SpeedDialMode.VoiceDial;
		}
		boolean setOK = SetSpeedDialMode(speedDialMode);
		if (setOK)
		{
			SpeedDialMode newSpeedDialMode = GetSpeedDialMode();
			if (speedDialMode == newSpeedDialMode) { result = true; }
		}

		return result;
	}

	// Public Methods: Testing
	// ----------------------------------------------------------------------------
	
	public boolean RunTesting() {
		int testIterNum = 0;

		// test 1:
		JBDebug.print("Start test1 iteration " + testIterNum);
		// The counter is post-incremented, so test 1 runs for the values 0..9 (10 times) and
		// leaves the counter at 11. Test 2 then runs for 11..19 (9 times) and leaves it at 21.
		while ((testIterNum++ % 30) < 10) {
			if (m_serialConnection != null) {
				JBDebug.print("test iteration " + testIterNum);
				try {
					m_serialConnection.RunTestLED();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// test 2:
		JBDebug.print("Start test2 iteration " + testIterNum);
		while ((testIterNum++ % 30) < 20) {
			if (m_serialConnection != null) {
				JBDebug.print("test iteration " + testIterNum);
				m_serialConnection.RunTestReadHSInternalData();
			}
		}

		// test 3: the condition always holds, so this keeps testing without end
		JBDebug.print("Start test3 iteration " + testIterNum);
		// Any value modulo 30 is below 30, so this loop never ends and the return below is not
		// reached.
		while ((testIterNum++ % 30) < 30) {
			JBDebug.print("test iteration " + testIterNum);
			RunTestPSKeyRW();
		}
		
		return true;
	}	
	/**
	 * Fixed instances compared by reference, as in GetHeadsetButtonMode and SetHeadsetButtonMode;
	 * the private constructor prevents other values.
	 */
	public static class HeadsetButtonMode extends JBUtils.Enum {
		private HeadsetButtonMode(String m) { m_name = m; }
		public static final HeadsetButtonMode VolumeAdjustment = new HeadsetButtonMode("VolumeAdjustment");
		public static final HeadsetButtonMode NoiseshieldToggle = new HeadsetButtonMode("NoiseshieldToggle");
	}
	
	/**
	 * VoiceDial is encoded as bit value 0 and StoredNumberDial as 1 in the USR34 speed-dial bit.
	 */
	public static class SpeedDialMode extends JBUtils.Enum {

		public static final SpeedDialMode VoiceDial = new SpeedDialMode("VoiceDial");
		public static final SpeedDialMode StoredNumberDial = new SpeedDialMode("StoredNumberDial");

		private SpeedDialMode(String name) { m_name = name; };
	}	
}
