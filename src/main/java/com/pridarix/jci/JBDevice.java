package com.pridarix.jci;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import com.pridarix.jci.JBDeviceIds.PsKey;

/**
 * Core class for accessing a Pridarix Icon device
 * 
 * To connect to device pass a connected serial port ({@link JBSerialPort}) to {@link #ConnectSerialPort(JBSerialPort, boolean)}.
 * 
 * To handle unsolicited events from device pass a {@link JBEventHandler} to the constructor.
 * 
 * To access and set features, change settings, and read status from the device, call the appropriate methods of this class.
 * 
 * Static utility methods are available in class {@link JBUtils} and elsewhere.
 * 
 */
public class JBDevice {

	// Device specific fields
	protected JBSerialPort 					m_serialPort;
	protected JBSerialConnection			m_serialConnection;
	protected boolean						m_isLocateRunning = false;
	
	private String mHardwareVersion;
	private String mSoftwareVersion;
	private int mHeadsetVersion;
	
	protected JBEventHandler m_eventHandler;


	public JBDevice(JBEventHandler eventHandler)
	{
		m_eventHandler = eventHandler;
	}

	
	public boolean IsConnected()
	{
		return IsConnectedBluetooth() || IsConnectedUSB();
	}
	
	/**
	 * Returns whether there is an active USB connection to a device.
	 * Not currently implemented.
	 * @return - Whether there is an active USB connection to a device (currently always false).
	 */
	public boolean IsConnectedUSB()
	{
		return false;
	}
	
	/**
	 * Returns whether there is an active Bluetooth connection to a device. A Bluetooth connection should be made by a prior call to {@link #ConnectSerialPort(JBSerialPort, boolean)} after the device is paired.
	 * @return - Whether there is an active Bluetooth connection to a device.
	 */
	public boolean IsConnectedBluetooth()
	{
		return m_serialPort != null;
	}
	
    
	/**
	 * Connect to Bluetooth device via SPP port after pairing. This must be closed via {@link #DisconnectSerialPort()}.
	 * @param serialPort - Connected SPP Bluetooth serial port
	 * @param registerAll - Passed on to the new {@link JBSerialConnection}
	 * @return - Success
	 */
	public boolean ConnectSerialPort(JBSerialPort serialPort, boolean registerAll)
	{
		// Forget any existing connection.
		mHeadsetVersion = 0;
		mHardwareVersion = null;
		mSoftwareVersion = null;
		m_serialConnection = null;
		JBSerialPort oldSerialPort = m_serialPort;
		m_serialPort = null;
		if (oldSerialPort != null && oldSerialPort != serialPort)
			oldSerialPort.Close();
		
		boolean succeeded = false;
		if (serialPort != null)
		{
			// Set up event listeners.
			final JBSerialConnection newSerialConnection = new JBSerialConnection(m_eventHandler, serialPort, registerAll);
			succeeded = newSerialConnection.IsConnected();
			if (succeeded)
			{
				m_serialPort = serialPort;
				m_serialConnection = newSerialConnection;
				if (m_eventHandler != null)
				{
					m_eventHandler.OnConnectionStateChange();
				}
			}
		}
		return succeeded;
	}

	public void DisconnectSerialPort()
	{
		// Clear known versions.
	   	mHeadsetVersion = 0;
	   	mHardwareVersion = null;
	   	mSoftwareVersion = null;
	   	
		m_serialConnection = null;
		JBSerialPort serialPort = m_serialPort;
		m_serialPort = null;
		if (serialPort != null)
			serialPort.Close();
		if (m_eventHandler != null)
			m_eventHandler.OnConnectionStateChange();
	}


	/*
	 * Settings XML
	 * 
	 */

	/**
	 * Append the headset settings and the paired device list to the given document.
	 * @param doc - Document to fill
	 * @return - The filled document, or null if the headset could not be read
	 */
	public Document GetSettingsXML(Document doc)
	{
		if (doc == null)
			return null;

		String address = GetBTAddressForPridarix();
		if (address == null  ||  address.length() == 0)
			return null;

		String hardwareVersion = GetHardwareVersion();
		if (hardwareVersion == null  ||  hardwareVersion.length() == 0)
			return null;

		boolean hasMotionControl = HasMotionControl(hardwareVersion);

		Element root = doc.createElement("JBSettings");
		doc.appendChild(root);

		Element friendlyName = doc.createElement("Name");
		root.appendChild(friendlyName);
		String friendlyNameString = GetFriendlyName();
		Text friendlyNameValue = doc.createTextNode(friendlyNameString == null ? "" : friendlyNameString);
		friendlyName.appendChild(friendlyNameValue);

		Element speedDialMode = doc.createElement("Speed_Dial_Mode");
		root.appendChild(speedDialMode);
		Text speedDialModeValue = doc.createTextNode(GetSpeedDialMode() == SpeedDialMode.VoiceDial ? "voiceDial" : "storedNumberDial");
		speedDialMode.appendChild(speedDialModeValue);

		Element speedDialStoredNumber = doc.createElement("Speed_Dial_Stored_Number");
		root.appendChild(speedDialStoredNumber);
		String storedNumberString = GetStoredNumber();
		Text speedDialStoredNumberValue = doc.createTextNode(storedNumberString == null ? "" : storedNumberString);
		speedDialStoredNumber.appendChild(speedDialStoredNumberValue);

		Element announceCallerId = doc.createElement("Announce_CallerId");
		root.appendChild(announceCallerId);
		Text announceCallerIdValue = doc.createTextNode(GetVoiceCallerIDMode() ? "true" : "false");
		announceCallerId.appendChild(announceCallerIdValue);

		Element voiceTone = doc.createElement("Voice_Tone");
		root.appendChild(voiceTone);
		Text voiceToneValue = doc.createTextNode(GetVoiceAnnouncementMode() ? "true" : "false");
		voiceTone.appendChild(voiceToneValue);

		Element multipoint = doc.createElement("Multipoint_L2");
		root.appendChild(multipoint);
		Text multipointValue = doc.createTextNode(GetMultipointSetting() ? "true" : "false");
		multipoint.appendChild(multipointValue);

		if (hasMotionControl)
		{
			Element taptap = doc.createElement("TapTap");
			root.appendChild(taptap);
			Text taptapValue = doc.createTextNode(GetTapTapMode() ? "true" : "false");
			taptap.appendChild(taptapValue);

			Element shakeshake = doc.createElement("ShakeShake");
			root.appendChild(shakeshake);
			Text shakeshakeValue = doc.createTextNode(GetShakeShakeMode() ? "true" : "false");
			shakeshake.appendChild(shakeshakeValue);

			Element multishake = doc.createElement("MultiShake");
			root.appendChild(multishake);
			Text multishakeValue = doc.createTextNode(GetMultiShakeMode() ? "true" : "false");
			multishake.appendChild(multishakeValue);
		}

		boolean usesVersion2Format = UsesVersion2Format();
		if (usesVersion2Format)
		{
			Element a2dpEnabled = doc.createElement("A2dp_Enabled");
			root.appendChild(a2dpEnabled);
			Text a2dpEnabledValue = doc.createTextNode(GetA2dpEnabled() ? "true" : "false");
			a2dpEnabled.appendChild(a2dpEnabledValue);
		}
		if (usesVersion2Format)
		{
			Element headsetButtonMode = doc.createElement("Headset_Button_Mode");
			root.appendChild(headsetButtonMode);
			Text headsetButtonModeValue = doc.createTextNode(GetHeadsetButtonMode() == HeadsetButtonMode.VolumeAdjustment ? "volumeAdjustment" : "noiseshieldToggle");
			headsetButtonMode.appendChild(headsetButtonModeValue);
		}
		if (usesVersion2Format)
		{
			Element a2dpVolumeBoost = doc.createElement("A2dp_Volume_Boost");
			root.appendChild(a2dpVolumeBoost);
			Text a2dpVolumeBoostValue = doc.createTextNode(Integer.toString(GetA2dpVolumeBoost()));
			a2dpVolumeBoost.appendChild(a2dpVolumeBoostValue);
		}
		if (usesVersion2Format)
		{
			// Convert the preferred device index into its connection priority (-1 if none)
			int preferredDeviceIndex = GetA2dpPreferredDeviceIndex();
			int preferredDevicePriority = -1;
			if (preferredDeviceIndex >= 0)
			{
				int numPairedDevices = GetNumPairedDevices();
				for (int priority=0; preferredDevicePriority == -1  &&  priority<numPairedDevices; priority++)
					if (GetPairedDeviceIndexFromPriority(priority) == preferredDeviceIndex)
						preferredDevicePriority = priority;
			}
			Element a2dpPreferredDevicePriority = doc.createElement("A2dp_Preferred_Device_Priority");
			root.appendChild(a2dpPreferredDevicePriority);
			Text a2dpPreferredDevicePriorityValue = doc.createTextNode(Integer.toString(preferredDevicePriority));
			a2dpPreferredDevicePriority.appendChild(a2dpPreferredDevicePriorityValue);
		}

		Element pairedDeviceList = doc.createElement(usesVersion2Format ? "Paired_Device_List_v2" : "Paired_Device_List");
		root.appendChild(pairedDeviceList);

		byte[] profileVolumeBytes = ReadPSKeyBytes(PsKey.USR33);
		int numPairedDevices = GetNumPairedDevices();
		for (int priority=0; priority<numPairedDevices; priority++)
		{
			int deviceIndex = GetPairedDeviceIndexFromPriority(priority);
			if (deviceIndex < 0)
				continue;
			byte[] bytes = ReadPSKeyBytes(GetPsKeyForPairedDevice(deviceIndex));
			if (bytes == null)
				continue;

			String btAddrString = GetBTAddressForPSKeyBytes(bytes);
			byte[] linkKeyBytes = GetPairedDeviceLinkKeyForPSKeyBytes(bytes);
			byte linkType = GetPairedDeviceLinkTypeForPSKeyBytes(bytes);
			byte trustedRecord = GetPairedDeviceTrustedRecordForPSKeyBytes(bytes);
			String deviceName = GetPairedDeviceNameForPSKeyBytes(bytes);
			int hfpVolume = GetPairedDeviceHfpVolumeForPSKeyBytes(usesVersion2Format, deviceIndex, profileVolumeBytes);
			PairedDeviceHfpProfileType hfpProfileType = GetPairedDeviceHfpProfileTypeForPSKeyBytes(usesVersion2Format, deviceIndex, profileVolumeBytes);
			if (btAddrString == null  ||  btAddrString.length() == 0  ||  deviceName == null  ||  deviceName.length() == 0  ||  linkKeyBytes == null)
				continue;

			Element pairedDevice = doc.createElement("Paired_Device");
			pairedDeviceList.appendChild(pairedDevice);

			Element btAddrElem = doc.createElement("Bluetooth_address");
			pairedDevice.appendChild(btAddrElem);
			Text btAddrValue = doc.createTextNode(btAddrString);
			btAddrElem.appendChild(btAddrValue);

			Element linkKeyElem = doc.createElement("Link_key");
			pairedDevice.appendChild(linkKeyElem);
			String linkKeyString = new String();
			for (int i=0; i<16; i++)
			{
				String octetStr = Integer.toHexString(linkKeyBytes[i] & 0xFF);
				if (octetStr.length() == 1)
					linkKeyString += "0";
				linkKeyString += octetStr;
			}
			Text linkKeyValue = doc.createTextNode(linkKeyString);
			linkKeyElem.appendChild(linkKeyValue);

			Element linkTypeElem = doc.createElement("Link_type");
			pairedDevice.appendChild(linkTypeElem);
			Text linkTypeValue = doc.createTextNode(Integer.toString(linkType & 0xFF));
			linkTypeElem.appendChild(linkTypeValue);

			Element trustedRecordElem = doc.createElement("Trusted_record");
			pairedDevice.appendChild(trustedRecordElem);
			Text trustedRecordValue = doc.createTextNode(Integer.toString(trustedRecord & 0xFF));
			trustedRecordElem.appendChild(trustedRecordValue);

			Element nameElem = doc.createElement("Name");
			pairedDevice.appendChild(nameElem);
			Text nameValue = doc.createTextNode(deviceName);
			nameElem.appendChild(nameValue);

			Element hfpVolumeElem = doc.createElement(usesVersion2Format ? "Hfp_volume" : "Volume");
			pairedDevice.appendChild(hfpVolumeElem);
			Text hfpVolumeValue = doc.createTextNode(Integer.toString(hfpVolume));
			hfpVolumeElem.appendChild(hfpVolumeValue);

			Element hfpProfileTypeElem = doc.createElement(usesVersion2Format ? "Hfp_profile_type" : "Profile_type");
			pairedDevice.appendChild(hfpProfileTypeElem);
			Text hfpProfileTypeValue = doc.createTextNode(hfpProfileType.toString());
			hfpProfileTypeElem.appendChild(hfpProfileTypeValue);

			if (usesVersion2Format)
			{
				int a2dpVolume = GetPairedDeviceA2dpVolumeForPSKeyBytes(deviceIndex, profileVolumeBytes);
				boolean a2dpSelected = GetPairedDeviceA2dpSelectedForPSKeyBytes(deviceIndex, profileVolumeBytes);
				byte a2dpSeid = GetPairedDeviceA2dpSeidForPSKeyBytes(deviceIndex, profileVolumeBytes);

				Element a2dpVolumeElem = doc.createElement("A2dp_volume");
				pairedDevice.appendChild(a2dpVolumeElem);
				Text a2dpVolumeValue = doc.createTextNode(Integer.toString(a2dpVolume));
				a2dpVolumeElem.appendChild(a2dpVolumeValue);

				Element a2dpProfileSelectedElem = doc.createElement("A2dp_profile_selected");
				pairedDevice.appendChild(a2dpProfileSelectedElem);
				Text a2dpProfileSelectedValue = doc.createTextNode(a2dpSelected ? "true" : "false");
				a2dpProfileSelectedElem.appendChild(a2dpProfileSelectedValue);

				Element a2dpSeidElem = doc.createElement("A2dp_seid");
				pairedDevice.appendChild(a2dpSeidElem);
				Text a2dpSeidValue = doc.createTextNode(Integer.toString(a2dpSeid));
				a2dpSeidElem.appendChild(a2dpSeidValue);
			}
		}
		return doc;
	}

	public boolean LoadSettingsXML(Document doc)
	{
		return LoadSettingsXMLfromRootElem(doc.getDocumentElement());
	}

	public boolean LoadSettingsXMLfromRootElem(Element root)
	{
		boolean success = true;
		return root == null ? false : success;
	}


	/*
	 * Speed Dial Settings
	 * 
	 * Get and set speed dial settings on headset.
	 * 
	 */
	
	public static class SpeedDialMode extends JBUtils.Enum
	{
		public static final SpeedDialMode VoiceDial = new SpeedDialMode("VoiceDial");
		public static final SpeedDialMode StoredNumberDial = new SpeedDialMode("StoredNumberDial");
		private SpeedDialMode(String name) { m_name = name; }
	}
	
	public SpeedDialMode GetSpeedDialMode()
	{
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 2,2);
		return modeVal == 0 ? SpeedDialMode.VoiceDial : SpeedDialMode.StoredNumberDial;
	}

	public boolean SetSpeedDialMode(SpeedDialMode mode)
	{
		int modeVal = 0;
		if (mode == SpeedDialMode.VoiceDial)
			modeVal = 0;
		else if (mode == SpeedDialMode.StoredNumberDial)
			modeVal = 1;
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 2,2, modeVal);
	}

	
	public String GetStoredNumber()
	{
		String phoneNumber = null;
		byte[] bytes = ReadPSKeyBytes(PsKey.USR35);
		int length = bytes == null ? 0 : bytes.length;
		if (bytes != null  &&  length >= 2)
		{
			int numBytes = (256 * (bytes[0] & 0xFF) + (bytes[1] & 0xFF)) * 2;
			if (numBytes > length-2)
				numBytes = length-2;
			byte[] newByteArray = new byte[numBytes];
			System.arraycopy(bytes, 2, newByteArray, 0, numBytes);
			for (int i=0; i<newByteArray.length; i++)
			{
				if (newByteArray[i] == (byte) 0)
				{
					newByteArray = new byte[i]; // shorten array to zero terminator in case there was a null byte
					System.arraycopy(bytes, 2, newByteArray, 0, i);
					break;
				}
			}
			try { phoneNumber = new String(newByteArray, "UTF8"); } catch (UnsupportedEncodingException e) { }
		}
		return phoneNumber;
	}

	public boolean SetStoredNumber(String phoneNumber)
	{
		boolean success = false;
		String newPhoneNumber = CleanUpPhoneNumber( phoneNumber );
		if (newPhoneNumber != null)
		{
			byte[] bytes = null;
			try { bytes = newPhoneNumber.getBytes("UTF8"); } catch (UnsupportedEncodingException e1) { }
			int length = bytes.length;
			
			byte[] newByteArray = new byte[2 + 20];
			newByteArray[1] = (byte) ( (length+1)/2 );
			if (length > 20)
				length = 20;
			System.arraycopy(bytes, 0, newByteArray, 2, length);
	
			success = WritePSKeyBytes(PsKey.USR35, newByteArray);
		}
		
		return success;
	}
	
	
	/*
	 * Phone Number utility methods (used by SetStoredNumber)
	 */
	
	public static String CleanUpPhoneNumber(String origPhoneNumber)
	{
		String newPhoneNumber = null;
		if (origPhoneNumber != null)
		{
			newPhoneNumber = new String();
			
			for (int charPos=0; charPos < origPhoneNumber.length(); charPos++)
			{
				char nextCh = origPhoneNumber.charAt(charPos);					// Next char from origPhoneNumber
				boolean isIgnore = JBUtils.CharacterIsWhiteSpace(nextCh);		// Should be ignored
				boolean isValidDigit = Character.isDigit(nextCh) || nextCh=='*' || nextCh=='#' || nextCh=='+';	// a valid phone dialing digit
				
				if ( nextCh=='(' || nextCh==')' || nextCh=='-' )		// An ignored character
					isIgnore = true;
				
				if ( isValidDigit )
					newPhoneNumber += nextCh;
				else if ( !isIgnore )
					return null;		// - Found a char which was neither valid dial char or an ignored char
			}
		}
		return newPhoneNumber;
	}
	
	public static boolean IsValidPhoneNumberFormat(String origPhoneNumber)
	{
		return CleanUpPhoneNumber(origPhoneNumber) != null;
	}
	

	
	/*
	 * Speaker Settings
	 * 
	 * Get and set speaker settings on headset.
	 * 
	 */
	
	public boolean GetVoiceAnnouncementMode()
	{
		// True if voice announcements are enabled, false if disabled.
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP3, 0, 15,15);
		return modeVal == 1;
	}

	public boolean SetVoiceAnnouncementMode(boolean requestedMode)
	{
		int modeVal = 0;
		if (requestedMode)
			modeVal = 1;
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP3, 0, 15,15, modeVal);
	}

	
	public boolean GetVoiceCallerIDMode()
	{
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP3, 0, 14,14);
		return modeVal == 1;
	}

	public boolean SetVoiceCallerIDMode(boolean requestedMode)
	{
		int modeVal = 0;
		if (requestedMode)
			modeVal = 1;
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP3, 0, 14,14, modeVal);
	}


	public boolean GetA2dpEnabled()
	{
		boolean mode = false;
		if (UsesVersion2Format())
		{
			int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR15, 5, 0,0);
			mode = modeVal == 1;
		}
		return mode;
	}

	public boolean SetA2dpEnabled(boolean requestedMode)
	{
		boolean success = true;
		if (UsesVersion2Format())
		{
			int modeVal = 0;
			if (requestedMode)
				modeVal = 1;
			success = WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR15, 5, 0,0, modeVal);
		}
		else
			success = requestedMode ? false : true;
		return success;
	}

	
	/*
	 * Headset Button Mode
	 * 
	 * Get and set headset button mode settings on headset.
	 * 
	 */
	
	public static class HeadsetButtonMode extends JBUtils.Enum
	{
		public static final HeadsetButtonMode VolumeAdjustment = new HeadsetButtonMode("VolumeAdjustment");
		public static final HeadsetButtonMode NoiseshieldToggle = new HeadsetButtonMode("NoiseshieldToggle");
		private HeadsetButtonMode(String name) { m_name = name; }
	}
	
	public HeadsetButtonMode GetHeadsetButtonMode()
	{
		HeadsetButtonMode mode;
		if (UsesVersion2Format())
		{
			int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 11,11);
			mode = modeVal == 0 ? HeadsetButtonMode.NoiseshieldToggle : HeadsetButtonMode.VolumeAdjustment;
		}
		else
			mode = HeadsetButtonMode.VolumeAdjustment;
		return mode;
	}

	public boolean SetHeadsetButtonMode(HeadsetButtonMode requestedMode)
	{
		boolean success = true;
		if (UsesVersion2Format())
		{
			int modeVal = 0;
			if (requestedMode == HeadsetButtonMode.NoiseshieldToggle)
				modeVal = 0;
			else if (requestedMode == HeadsetButtonMode.VolumeAdjustment)
				modeVal = 1;
			success = WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 11,11, modeVal);
		}
		else
			success = requestedMode == HeadsetButtonMode.VolumeAdjustment;
		return success;
	}

	
	/*
	 * A2DP Volume Boost
	 * 
	 * The number of volume boost levels in A2DP, from 0 to 8.
	 * Only available on version 2 format headsets.
	 * 
	 */

	public int GetA2dpVolumeBoost()
	{
		int volumeBoost = 0;
		if (UsesVersion2Format())
		{
			byte[] bytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR16);
			if (bytes != null  &&  bytes.length >= 64)
			{
				int maxLevelA2DP = bytes[62];
				if (maxLevelA2DP >= 15)
					volumeBoost = maxLevelA2DP - 15;
			}
		}
		return volumeBoost;
	}

	public boolean SetA2dpVolumeBoost(int volumeBoost)
	{
		boolean success = false;
		if (UsesVersion2Format()  &&  volumeBoost >= 0  &&  volumeBoost <= 8)
		{
			byte[] bytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR16);
			if (bytes != null  &&  bytes.length >= 64)
			{
				byte dBVol = 0;
				for (int level=0; level<16; level++)
				{
					bytes[level*4 + 2] = dBVol;
					dBVol += (byte) (level >= volumeBoost ? 1 : 2);
				}
				success = WritePSKeyBytes(JBDeviceIds.PsKey.USR16, bytes);
			}
		}
		return success;
	}
	
	
	/*
	 * A2DP Preferred Device
	 * 
	 * Only available on version 2 format headsets.
	 * 
	 * This selects a paired device by its BT address.
	 * To remove a selected device, pass null to SetA2dpPreferredDeviceBTAddress.
	 * 
	 */
	
	public String GetA2dpPreferredDeviceBTAddress()
	{
		return GetBTAddressForPSKey(PsKey.DSP6);
	}
	
	public int GetA2dpPreferredDeviceIndex()
	{
		if (UsesVersion2Format())
		{
			String prefDevBTAddress = GetA2dpPreferredDeviceBTAddress();
			int numPairedDevices = GetNumPairedDevices();
			for (int pairedDeviceIndex=0; pairedDeviceIndex<numPairedDevices; pairedDeviceIndex++)
				if (prefDevBTAddress != null  &&  prefDevBTAddress.equals(GetBTAddressForPairedDevice(pairedDeviceIndex)))
					return pairedDeviceIndex;
		}
		return -1;			// -1 indicates no device specified
	}
	
	public boolean SetA2dpPreferredDeviceIndex(int deviceIndex)
	{
		boolean success = false;
		if (UsesVersion2Format())
		{
			if (deviceIndex < 0)
			{
				byte[] newByteArray = new byte[0];
				success = WritePSKeyBytes(PsKey.DSP6, newByteArray);
			}
			else
			{
				int numPairedDevices = GetNumPairedDevices();
				if (deviceIndex < numPairedDevices)
				{
					PsKey dspKey = GetPsKeyForPairedDevice(deviceIndex);
					byte[] btAddrBytes = GetBTAddressBytesForPSKey(dspKey);		// BT address of the paired device
					if (btAddrBytes != null)
					{
						byte[] macBytes = GetPSKeyBytesForBTAddress(btAddrBytes);			// Used for setting the DSP6 key which is the Preferred Device
						if (macBytes != null)
							success = WritePSKeyBytes(PsKey.DSP6, macBytes);
					}
				}
			}
		}
		return success;
	}
	
	public boolean SetA2dpPreferredDeviceBTAddress(String btAddress)
	{
		boolean success = false;
		if (btAddress == null  ||  btAddress.length() == 0)
			success = SetA2dpPreferredDeviceIndex(-1);
		else
		{
			int numPairedDevices = GetNumPairedDevices();
			for (int pairedDeviceIndex=0; pairedDeviceIndex<numPairedDevices; pairedDeviceIndex++)
				if (btAddress.equals(GetBTAddressForPSKey(GetPsKeyForPairedDevice(pairedDeviceIndex))))
				{
					success = SetA2dpPreferredDeviceIndex(pairedDeviceIndex);
					break;
				}
		}
		return success;
	}
	

	/*
	 * Auto enumeration mode
	 * 
	 */

	public boolean GetAutoEnumerationMode()
	{
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 14, 14);
		return modeVal == 1;
	}

	public boolean SetAutoEnumerationMode(boolean modeBool)
	{
		int modeInt = modeBool ? 1 : 0;
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 14,14, modeInt);
	}

	
	/*
	 * Multipoint L2 mode
	 * 
	 */

	public boolean GetMultipointSetting()
	{
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 0,0);
		return modeVal == 1;
	}

	public boolean SetMultipointSetting(boolean modeBool)
	{
		int modeInt = modeBool ? 1 : 0;
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR34, 0, 0,0, modeInt);
	}


	/*
	 * TapTap mode
	 * 
	 */

	public boolean GetTapTapMode()
	{
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 11, 11);
		return modeVal == 1;
	}

	public boolean SetTapTapMode(boolean modeBool)
	{
		int modeInt = modeBool ? 1 : 0;
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 11,11, modeInt);
	}


	/*
	 * ShakeShake mode
	 * 
	 */

	public boolean GetShakeShakeMode()
	{
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 12, 12);
		return modeVal == 1;
	}

	public boolean SetShakeShakeMode(boolean modeBool)
	{
		int modeInt = modeBool ? 1 : 0;
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 12,12, modeInt);
	}


	/*
	 * MultiShake mode
	 * 
	 */

	public boolean GetMultiShakeMode()
	{
		int modeVal = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 13,13);
		return modeVal == 1;
	}

	public boolean SetMultiShakeMode(boolean modeBool)
	{
		int modeInt = modeBool ? 1 : 0;
		return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.DSP8, 0, 13,13, modeInt);
	}

	
	/*
	 * Per-paired device settings and other data
	 * 
	 * Methods for getting and (where possible) changing device name, device BT address, number of paired devices, and other data about paired devices.
	 * 
	 */
	

	protected static PsKey GetPsKeyForPairedDevice(int pairedDeviceIndex)
	{
		PsKey deviceKey = null;
		switch (pairedDeviceIndex)
		{
			case 0:			deviceKey = PsKey.USR42;	break;
			case 1: 		deviceKey = PsKey.USR43;	break;
			case 2: 		deviceKey = PsKey.USR44;	break;
			case 3: 		deviceKey = PsKey.USR45;	break;
			case 4: 		deviceKey = PsKey.USR46;	break;
			case 5: 		deviceKey = PsKey.USR47;	break;
			case 6: 		deviceKey = PsKey.USR48;	break;
			case 7: 		deviceKey = PsKey.USR49;	break;
			default:		deviceKey = null;			break;
		}
		return deviceKey;
	}

	
	public String GetBTAddressForPairedDevice(int pairedDeviceIndex)
	{
		return GetBTAddressForPSKey( GetPsKeyForPairedDevice(pairedDeviceIndex) );
	}


	protected static String GetPairedDeviceNameForPSKeyBytes(byte[] bytes)
	{
		String btFriendlyName = null;
		if (bytes != null  &&  bytes.length >= 44)
		{
			int maxNumBytes = (bytes.length - 44) / 2;
			byte[] newByteArray = new byte[maxNumBytes];
			int numBytes = 0;
			boolean foundZero = false;
			for (int i=0; i<maxNumBytes && !foundZero; i++)
			{
				newByteArray[i] = bytes[44 + i*2 + 1];
				numBytes = (newByteArray[i] == 0) ? i : i + 1;
				if (newByteArray[i] == 0)
					foundZero = true;
			}
			try { btFriendlyName = new String(newByteArray, 0, numBytes, "UTF8"); } catch (UnsupportedEncodingException e) { }
		}
		return btFriendlyName;
	}

	public String GetPairedDeviceName(int pairedDeviceIndex)
	{
		byte[] bytes = ReadPSKeyBytes( GetPsKeyForPairedDevice(pairedDeviceIndex) );
		return GetPairedDeviceNameForPSKeyBytes(bytes);
	}
	
	
	protected static byte[] GetPairedDeviceLinkKeyForPSKeyBytes(byte[] bytes)
	{
		byte[] linkKey = null;
		if (bytes != null  &&  bytes.length >= 40)
		{
			linkKey = new byte[16];
			for (int i=0; i<16; i++)
				linkKey[i] = bytes[8 + i*2 + 1];
		}
		return linkKey;
	}

	
	protected static byte GetPairedDeviceTrustedRecordForPSKeyBytes(byte[] bytes)
	{
		byte trustedRecord = 0;
		if (bytes != null  &&  bytes.length > 41)
			trustedRecord = bytes[41];
		return trustedRecord;
	}

	
	protected static byte GetPairedDeviceLinkTypeForPSKeyBytes(byte[] bytes)
	{
		byte linkType = 0;
		if (bytes != null  &&  bytes.length > 43)
			linkType = bytes[43];
		return linkType;
	}

	
	private static class PairedDeviceHfpProfileType extends JBUtils.Enum
	{
		public static final PairedDeviceHfpProfileType hfp_no_profile = new PairedDeviceHfpProfileType("hfp_no_profile");
		public static final PairedDeviceHfpProfileType hfp_headset_profile = new PairedDeviceHfpProfileType("hfp_headset_profile");
		public static final PairedDeviceHfpProfileType hfp_handsfree_profile = new PairedDeviceHfpProfileType("hfp_handsfree_profile");
		public static final PairedDeviceHfpProfileType hfp_handsfree_15_profile = new PairedDeviceHfpProfileType("hfp_handsfree_15_profile");
		private PairedDeviceHfpProfileType(String name) { m_name = name; }
	}
       
	
	protected boolean UsesVersion2Format()
	{
		boolean version2 = false;
		byte[] bytes = ReadPSKeyBytes(PsKey.USR8);
		if (bytes != null  &&  bytes.length >= 12)
		{
			if ( (bytes[0] & 0x80) != (byte) 0x00 )
				version2 = true;
			byte[] bytes2 = new byte[12];
			bytes2[0] = (byte) 0x58;	// X
			bytes2[1] = (byte) 0x32;	// 2
			bytes2[2] = (byte) 0x01;
			bytes2[3] = (byte) 0x65;
			bytes2[4] = (byte) 0x11;
			bytes2[5] = (byte) 0x30;
			bytes2[6] = (byte) 0x09;
			bytes2[7] = (byte) 0x03;
			bytes2[8] = (byte) 0x19;
			bytes2[9] = (byte) 0x10;
			if (JBUtils.ArraysEquals(bytes, bytes2))
				version2 = true;
		}
		return version2;
	}
	
       
	protected static int GetPairedDeviceHfpVolumeForPSKeyBytes(boolean usesVersion2Format, int pairedDeviceIndex, byte[] bytes)
	{
		int volume = 0;
		if (pairedDeviceIndex < 8  &&  bytes != null  &&  bytes.length >= (usesVersion2Format ? 16 : 8))
		{
          volume = ((int) bytes[pairedDeviceIndex*(usesVersion2Format ? 2 : 1)] >> 4) & 0x0F;
		}
		return volume;
	}


	
	protected static PairedDeviceHfpProfileType GetPairedDeviceHfpProfileTypeForPSKeyBytes(boolean usesVersion2Format, int pairedDeviceIndex, byte[] bytes)
	{
		PairedDeviceHfpProfileType result = PairedDeviceHfpProfileType.hfp_no_profile;
		if (pairedDeviceIndex < 8  &&  bytes != null  &&  bytes.length >= (usesVersion2Format ? 16 : 8))
		{
            switch (bytes[pairedDeviceIndex*(usesVersion2Format ? 2 : 1)] & 0x03)
            {
                case 0 : result = PairedDeviceHfpProfileType.hfp_no_profile; break;
                case 1 : result = PairedDeviceHfpProfileType.hfp_headset_profile; break;
                case 2 : result = PairedDeviceHfpProfileType.hfp_handsfree_profile; break;
                case 3 : result = PairedDeviceHfpProfileType.hfp_handsfree_15_profile; break;
                default : result = null;
            }
		}
		return result;
	}


	
	protected static int GetPairedDeviceA2dpVolumeForPSKeyBytes(int pairedDeviceIndex, byte[] bytes)
	{
		int volume = 0;
		if (pairedDeviceIndex < 8  &&  bytes != null  &&  bytes.length >= 16)
		{
			volume =  ((int) bytes[pairedDeviceIndex*2+1] >> 4) & 0x0F;
		}
		return volume;
	}
	
	
	protected static boolean GetPairedDeviceA2dpSelectedForPSKeyBytes(int pairedDeviceIndex, byte[] bytes)
	{
		boolean selected = false;
		if (pairedDeviceIndex < 8  &&  bytes != null  &&  bytes.length >= 16)
		{
			if ((bytes[pairedDeviceIndex*2] & 0x04) != 0)
				selected = true;
			else
				selected = false;
		}
		return selected;
	}
	
	
	
	protected static byte GetPairedDeviceA2dpSeidForPSKeyBytes(int pairedDeviceIndex, byte[] bytes)
	{
		byte seid = 0;
		if (pairedDeviceIndex < 8  &&  bytes != null  &&  bytes.length >= 16)
		{
			seid =  (byte) (bytes[pairedDeviceIndex*2+1] & (byte) 0x03);
		}
		return seid;
	}
	
	
	protected static byte[] GetPSKeyBytesForDeviceNonA2DPVolumesProfileTypes(int[] hfpVolumes, PairedDeviceHfpProfileType[] hfpProfileTypes)
	{
		byte[] newByteArray = null;
		if ( hfpVolumes != null  &&   hfpProfileTypes != null )
		{
			if ( hfpVolumes.length == 8  &&  hfpProfileTypes.length == 8 )
			{
				newByteArray = new byte[8];
				for (int i=0; i<8; i++)
				{
					byte hfpProfileTypeBits = 0x00;
					if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_no_profile)
			            hfpProfileTypeBits = 0x00;
					else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_headset_profile)
			            hfpProfileTypeBits = 0x01;
					else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_handsfree_profile)
			            hfpProfileTypeBits = 0x02;
					else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_handsfree_15_profile)
			            hfpProfileTypeBits = 0x03;

					newByteArray[i] = (byte) ( ((hfpVolumes[i] & 0x0F) << 4) | hfpProfileTypeBits );
				}
			}
		}
		return newByteArray;
	}
	
	
	protected static byte[] GetPSKeyBytesForDeviceA2DPVolumesProfileTypes( int[] hfpVolumes,
			PairedDeviceHfpProfileType[] hfpProfileTypes, int[] a2dpVolumes, boolean[] a2dpSelecteds, byte[] a2dpSeids )
	{
		byte[] newByteArray = null;
		if ( hfpVolumes != null  &&   hfpProfileTypes != null  &&  a2dpVolumes != null  &&  a2dpSelecteds != null  &&  a2dpSeids != null )
		{
			if ( hfpVolumes.length == 8  &&  hfpProfileTypes.length == 8  &&  a2dpVolumes.length == 8  &&  a2dpSelecteds.length == 8  &&  a2dpSeids.length == 8 )
			{
				newByteArray = new byte[16];
				for (int i=0; i<8; i++)
				{
					byte hfpProfileTypeBits = 0x00;
					if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_no_profile)
			            hfpProfileTypeBits = 0x00;
					else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_headset_profile)
			            hfpProfileTypeBits = 0x01;
					else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_handsfree_profile)
			            hfpProfileTypeBits = 0x02;
					else if (hfpProfileTypes[i] == PairedDeviceHfpProfileType.hfp_handsfree_15_profile)
			            hfpProfileTypeBits = 0x03;

					newByteArray[i*2] = (byte) ( ((hfpVolumes[i] & 0x0F) << 4) | ((a2dpSelecteds[i] ? 1 : 0) << 2) | hfpProfileTypeBits );
					newByteArray[i*2+1] = (byte) ( ((a2dpVolumes[i] & 0x0F) << 4) | a2dpSeids[i] );
				}
			}
		}
        return newByteArray;
	}
	
	
	public boolean ForgetPairedDevice(int pairedDeviceIndex)
	{
		boolean success = true;
		return success;
	}

	
	protected static byte[] GetDeviceConnectionPrioritiesForPSKeyBytes(byte[] bytes)
	{
		byte[] devIndices = new byte[8];
		for (int i=0; i<4; i++)
		{
			if (bytes != null  &&  i<bytes.length)
			{
	            devIndices[i*2] = (byte) (((int) bytes[i] & 0xFF) >> 4);
	            devIndices[i*2+1] = (byte) (bytes[i] & (byte) 0x0F);
			}
		}
		return devIndices;
	}
	
	protected int GetPairedDeviceIndexFromPriority(int priority)
	{
		int deviceIndex = -1;
        if (priority < 8)
        {
			byte[] bytes = ReadPSKeyBytes(PsKey.USR41);
			if (bytes != null  &&  bytes.length <= 4)
			{
				byte[] devIndices = GetDeviceConnectionPrioritiesForPSKeyBytes(bytes);
				if (devIndices != null)
				{
					deviceIndex = devIndices[priority];
					deviceIndex = (deviceIndex == 0 ? -1 : deviceIndex-1);		// The -1 converts from a one based to zero based list
				}
			}
        }
        return deviceIndex;
	}
	
	
	
	
	public int GetNumPairedDevices()
	{
		// Check the BT device addresses.  The first unassigned address gives us how many
		// we have (i.e. if we have 2 and with 6 left, then we have 2 devices.
		int numDevices = 0;
		boolean done = false;
		for (int i=0; !done  &&  i < 8; i++)
		{
			String deviceBTAddress =  GetBTAddressForPairedDevice(i);
			if (deviceBTAddress == null  ||  deviceBTAddress.length() == 0)
			{
				numDevices = i;
				done = true;
			}
		}
		return numDevices;
	}

	
	/**
	 *	Bluetooth Address for a Pridarix Icon. Uses the value {@link PsKey#BDADDR BDADDR}.
	 * @return	The Bluetooth address of the Pridarix Icon as a string of hex digit pairs separated by colons (e.g. "AA:BB:CC:DD:EE:FF")
	 */
	public String GetBTAddressForPridarix() {
		return GetBTAddressForPSKey(JBDeviceIds.PsKey.BDADDR);
	}

	/**
	 *	Bluetooth Address for a Pridarix Icon. Uses the value {@link PsKey#BDADDR BDADDR}.
	 * @return	The Bluetooth address of the Pridarix Icon as an array of 6 bytes
	 */
	public byte[] GetBTAddressBytesForPridarix() {
		return GetBTAddressBytesForPSKey(JBDeviceIds.PsKey.BDADDR);
	}


	

	protected static byte[] GetBTAddressBytesForPSKeyBytes(byte[] psKeyBytes) {
		byte[] btAddrBytes = null;
		if (psKeyBytes != null  &&  psKeyBytes.length >= 8) {
			btAddrBytes = new byte[ ] {
					psKeyBytes[6], psKeyBytes[7],																		// X word
					psKeyBytes[5],																						// Y word:LSByte
					psKeyBytes[1], psKeyBytes[2],  psKeyBytes[3]};														// Z word
		}
		return btAddrBytes;
	}

	protected static String GetBTAddressForPSKeyBytes(byte[] psKeyBytes) { return GetBTAddressForPSKeyBytes(psKeyBytes, ":"); }

	/**
	 * Convert PSKey bytes into a Bluetooth address. Works for any BD Addr PSKeys, like {@link PsKey#BDADDR BDADDR}.
	 * @param psKeyBytes - The PS Key value as an array of bytes.
	 * @param separator - The separator string to be put between the pairs of hex digits.
	 * @return	The Bluetooth address as a string of upper case hex digit pairs separated by the separator, or null.
	 */
	protected static String GetBTAddressForPSKeyBytes(byte[] psKeyBytes, String separator) {
		String btAddrStr = null;
		byte[] btAddrBytes = GetBTAddressBytesForPSKeyBytes(psKeyBytes);
		if (btAddrBytes != null  &&  btAddrBytes.length == 6) {
			btAddrStr = new String();
			for (int i=0; i<6; i++)
			{
				if (i != 0)
					btAddrStr += separator;
				String octetStr = Integer.toHexString(((int) btAddrBytes[i]) & 0xFF);
				if (octetStr.length() == 1)
					btAddrStr += "0";
				btAddrStr += octetStr.toUpperCase();
			}
		}
		return btAddrStr;
	}

	
	protected byte[] GetBTAddressBytesForPSKey(PsKey theKey)
	{
		byte[] bytes = ReadPSKeyBytes(theKey);
		return GetBTAddressBytesForPSKeyBytes(bytes);
	}
	
	
	protected static byte[] GetPSKeyBytesForBTAddress(byte[] btAddrBytes) {
		byte[] psKeyBytes = null;
		if (btAddrBytes != null  &&  btAddrBytes.length == 6) {
			psKeyBytes = new byte[ ] {
					(byte) 0x00,	(byte) btAddrBytes[3], btAddrBytes[4], btAddrBytes[5],	        // Z word
					(byte) 0x00,	(byte) btAddrBytes[2],                         // Y word:LSByte
					btAddrBytes[0], btAddrBytes[1]									// X word
			};
		}
		return psKeyBytes;
	}
	
	
	protected String GetBTAddressForPSKey(PsKey theKey)
	{
		byte[] bytes = ReadPSKeyBytes(theKey);
		return GetBTAddressForPSKeyBytes(bytes);
	}
	

	
	/*
	 * Software and hardware versions
	 * 
	 * Values are cached until the serial port is disconnected.
	 * 
	 */

	public int GetHeadsetVersion()
	{
		if (mHeadsetVersion != 0)
			return mHeadsetVersion;
		else
		{
			int result = 0;
			if (m_serialConnection != null)
				result = m_serialConnection.GetHeadsetVersion();
			mHeadsetVersion = result;
			return mHeadsetVersion;
		}
	}
	
	
	public String GetFirmwareVersion()
	{
		if (mSoftwareVersion != null)
			return mSoftwareVersion;
		else
		{
			String softwareVersion = null;
			byte[] bytes = ReadPSKeyBytes(JBDeviceIds.PsKey.USR8);
			if (bytes != null  &&  bytes.length >= 12)
			{
	              softwareVersion = new String();
	              for (int i=0; i<12; i++)
	              {
	            	  if (i != 0  &&  i%2 == 0)
	            		  softwareVersion += " ";
	            	  String valStr = Integer.toHexString(bytes[i] & 0xFF).toUpperCase();
	            	  if (valStr.length() == 1)
	            		  softwareVersion += "0";
	            	  softwareVersion += valStr;
	              }
			}
			mSoftwareVersion = softwareVersion;
			return mSoftwareVersion;
		}
	}

	
	public String GetHardwareVersion()
	{
		if (mHardwareVersion != null) {
			return mHardwareVersion;
		} else {
			// Get Hardware Version
			String cachedHardwareVersion = null;
			byte[] psKeyDSP20Bytes = ReadPSKeyBytes(PsKey.DSP20);
			if (psKeyDSP20Bytes != null  &&  psKeyDSP20Bytes.length == 8) {
				cachedHardwareVersion = new String();
				for (int i=0; i<8; i++) {
					String valStr = Integer.toHexString(psKeyDSP20Bytes[i] & 0xFF).toUpperCase();
					if (valStr.length() == 1) cachedHardwareVersion += "0";
					cachedHardwareVersion += valStr;
					if (i==1 || i==3 || i==5) cachedHardwareVersion += " ";
				}
			}
			mHardwareVersion = cachedHardwareVersion;

			return mHardwareVersion;
		}
	}


	protected boolean HasMotionControl(String hardwareVersion)
	{
		return hardwareVersion.startsWith("06");
	}

	
	public String GetManufacturingDate()
	{
		String dateStr = null;
		byte[] bytes = ReadPSKeyBytes(PsKey.USR8);
		if (bytes != null  &&  bytes.length >= 7)
		{
			dateStr = new String();
			dateStr += 2000 + (int)(bytes[6] & 0x0F);
			dateStr += "-";
			dateStr += (int)(bytes[4] >> 4);
			dateStr += (int)(bytes[4] & 0x0F);
			dateStr += "-";
			dateStr += (int)(bytes[5] >> 4);
			dateStr += (int)(bytes[5] & 0x0F);
		}
		return dateStr;
	}

	public JBDeviceIds.HSState[] GetHfpStates()
	{
		return m_serialConnection == null ? null : m_serialConnection.GetHfpStates();
	}



	
	/*
	 *	Miscellaneous parameters
	 *
	 * 
	 */

    public int GetSPPMode()
    {
    	int mode = ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey.USR30, 0, 1, 0);
    	return mode;
    }

    public boolean SetSPPMode(int mode)
    {
    	return WritePSKeyBitfieldUInt(JBDeviceIds.PsKey.USR30, 0, 1, 0, mode & 0x03);
    }
	


	/*
	 *	Device Name
	 *
	 * 
	 */

	public String GetFriendlyName(){
		// Returns the friendly name of the Bluetooth headset.
		// SetFriendlyName writes it through the serial connection.

		String btFriendlyName = null;

		final PsKey deviceNameKey = PsKey.DEVICE_NAME;
		byte[] bytes = ReadPSKeyBytes(deviceNameKey);
		if (bytes != null  &&  bytes.length >= 0) {

			// swap the bytes of each word
			JBUtils.SwapBytesInPlace(bytes);

			// truncate at the first zero byte
			int zeroPos;
			for (zeroPos=0; zeroPos<bytes.length; zeroPos++)
				if (bytes[zeroPos] == (byte) ('\u0000'))
				{
					byte[] newByteArray = new byte[zeroPos];
					System.arraycopy(bytes, 0, newByteArray, 0, zeroPos);
					bytes = newByteArray;
					break;
				}

			try
			{
				btFriendlyName = new String(bytes, "UTF8");
			}
			catch (UnsupportedEncodingException e)
			{
				// Do nothing
			}
		}
		return btFriendlyName;
	}

	public boolean SetFriendlyName(String newValue_BTFriendlyName)
	{
		// Sets a new friendly name of the Bluetooth headset.

		// Output:
		// Return value: whether the new name was accepted by the serial connection.
		// Value may be forcefully altered if it does not fit into the PS Key.

		if (newValue_BTFriendlyName == null)		// allow caller to pass null
			newValue_BTFriendlyName = new String();

		// make sure the PSkey can hold the value
		int maxNumBytes = GetNumBytesOfPsKey(JBDeviceIds.PsKey.DEVICE_NAME) - 1;	// one byte less than the key size
		try
		{
			while (newValue_BTFriendlyName.getBytes("UTF8").length > maxNumBytes)
				newValue_BTFriendlyName = newValue_BTFriendlyName.substring(0, newValue_BTFriendlyName.length()-1);
		}
		catch (UnsupportedEncodingException e)
		{
			// do nothing
		}

		boolean success = false;
		if (m_serialConnection != null) {
			// Shorten silently to fewer than 32 bytes.
			try
			{
				while (newValue_BTFriendlyName.getBytes("UTF8").length >= 32)
					newValue_BTFriendlyName = newValue_BTFriendlyName.substring(0, newValue_BTFriendlyName.length()-1);
			}
			catch (UnsupportedEncodingException e)
			{
				// do nothing
			}

			success = m_serialConnection.ChangeHeadsetFriendlyName(newValue_BTFriendlyName);
		}
		return success;
	}


	
	/*
	 *	Locate
	 *
	 * 
	 */
	
	public boolean IsLocateRunning()
	{
		return m_isLocateRunning;
	}
	
	
	public boolean SetLocateOn()
	{
		boolean success = false;
		if (m_serialConnection != null) {
			success = m_serialConnection.SetLocateOn();
			if (success)
				m_isLocateRunning = true;
		}
		return success;
	}
	
	public boolean SetLocateOff()
	{
		boolean success = false;
		if (m_serialConnection != null) {
			m_isLocateRunning = false;
			success = m_serialConnection.SetLocateOff();
		}
		return success;
	}


	/**
	 * Dial the supplied phone number over Bluetooth SPP. This should be formatted as per other phones (e.g. with + prefix, etc) using 
	 * {@link #CleanUpPhoneNumber(String) CleanUpPhoneNumber} for example.
	 * @param phoneNumber - The number to dial
	 * @param deviceBTAddress - The address of the device (not used)
	 * @return - Success
	 */
	public boolean DialPhoneNumber(final String phoneNumber, byte[] deviceBTAddress)
	{
		boolean success = false;
		if (deviceBTAddress != null  &&  deviceBTAddress.length != 6)
			deviceBTAddress = null;
		if (m_serialConnection != null)
		{
			{
				success = false;
				try {
					success = m_serialConnection.DialPhoneNumber(phoneNumber.getBytes("UTF8"), 0);
					if (success)
					{
						success = m_serialConnection.DialPhoneNumber(phoneNumber.getBytes("UTF8"), 1);
						if (success)
							success = true;
						else
							success = false;
					}
					else
						success = false;
				} catch (UnsupportedEncodingException e) { }
			}
		}
		return success;
	}


	public boolean PlaySIN(int toneFreqInHz, int gainInDbInt)
	{
		boolean success = false;
		if (m_serialConnection != null)
			success = m_serialConnection.PlaySIN(toneFreqInHz, gainInDbInt);
		return success;
	}


	public boolean PlayTone(String asciiNotes)
	{
		boolean success = false;
		if (m_serialConnection != null)
			success = m_serialConnection.PlayTone(asciiNotes);
		return success;
	}

	
	public boolean EnableDSP(boolean enable)
	{
		boolean success = false;
		if (m_serialConnection != null)
			success = m_serialConnection.EnableDSP(enable);
		return success;
	}



	
	/*
	 * Call control
	 * 
	 */

	public void EstablishConnection()
	{
		if (m_serialConnection != null)
			m_serialConnection.EstablishConnection();
	}

	public void InitiateVoiceDial()
	{
		if (m_serialConnection != null)
			m_serialConnection.InitiateVoiceDial();
	}

	public boolean IsHeadsetCallInProgress()
	{
		return m_serialConnection != null ? m_serialConnection.IsHeadsetCallInProgress() : false;
	}



	/*
	 *	Notification registration
     *
	 * 
	 */

	public boolean ResetRegistrations()
	{
		boolean success = false;
		if (m_serialConnection != null)
			success = m_serialConnection.ResetRegistrations();
		return success;
	}


	public boolean RegisterUserNotifications(boolean exclusive)
	{
		boolean success = false;
		if (m_serialConnection != null)
			success = m_serialConnection.RegisterUserNotifications(exclusive);
		return success;
	}

	public boolean CancelUserNotifications()
	{
		boolean success = false;
		if (m_serialConnection != null)
			success = m_serialConnection.CancelUserNotifications();
		return success;
	}

	
	public boolean RegisterHfpNotifications(boolean exclusive)
	{
		boolean success = false;
		if (m_serialConnection != null)
			success = m_serialConnection.RegisterHfpNotifications(exclusive);
		return success;
	}

	public boolean CancelHfpNotifications()
	{
		boolean success = false;
		if (m_serialConnection != null)
			success = m_serialConnection.CancelHfpNotifications();
		return success;
	}

	
	public boolean RegisterNotification(short messageIDbase, short messageIDmask, boolean exclusive)
	{
		boolean success = false;
		if (m_serialConnection != null)
			success = m_serialConnection.RegisterNotification(messageIDbase, messageIDmask, exclusive);
		return success;
	}
	
	public boolean CancelNotification(short messageIDbase, short messageIDmask)
	{
		boolean success = false;
		if (m_serialConnection != null)
			success = m_serialConnection.CancelNotification(messageIDbase, messageIDmask);
		return success;
	}



    
    
	/*
	 * 
	 *	Debug battery life
	 * 
	 */

	public Integer GetBatteryTalkTimeMinutes()
	{
		return (m_serialConnection != null) ?
				m_serialConnection.GetBatteryTalkTimeMinutes() : null;
	}







	/*
	 * 
	 * PS Key setting functions.
	 * 
	 */
	
	protected int GetNumBytesOfPsKey(JBDeviceIds.PsKey psKey)
	{
		String headsetVersion = null;		// no headset version is used for the lookup
		int[] info = JBDeviceIds.GetPsKeyAddressNumbytes(headsetVersion, psKey);
		return  info == null ? 0 : info[1];
	}

	protected int GetAddressForPsKey(JBDeviceIds.PsKey psKey)
	{
		String headsetVersion = null;		// no headset version is used for the lookup
		int[] info = JBDeviceIds.GetPsKeyAddressNumbytes(headsetVersion, psKey);
		return  info != null ? info[0] : 0;
	}
	
	protected boolean WritePSKeyBytes(JBDeviceIds.PsKey psKey, byte[] bytes)
	{
		// Write PS key to PS store.
		
		// Output:
		// Return value: Whether the write succeeded.
		
		boolean success = false;
		if (m_serialConnection != null) {
			int offset = GetAddressForPsKey(psKey) - GetAddressForPsKey(JBDeviceIds.PsKey.USR0);	// offset is relative to the USR0 key
			success = m_serialConnection.WritePSKeyBytes(offset, GetAddressForPsKey(JBDeviceIds.PsKey.USR0), bytes);
		}

		// read-back check
		if (success) {
			int bytesLen = bytes == null ? 0 : bytes.length;

			byte[] newByteArray = ReadPSKeyBytes(psKey);            // Read the result.
			int newByteArrayLen = newByteArray == null ? 0 : newByteArray.length;

			if (newByteArray == null  ||  newByteArrayLen != bytesLen  ||  (newByteArrayLen > 0  &&  !JBUtils.ArraysEquals(bytes, newByteArray)) )
				JBDebug.print("WritePSKeyBytes failed read-back check");
		}

		return success;
	}

	
	protected byte[] ReadPSKeyBytes(JBDeviceIds.PsKey psKey)
	{
		byte[] bytes = null;
		if (m_serialConnection != null) {
			int numBytes =  GetNumBytesOfPsKey(psKey);
			bytes = m_serialConnection.ReadPSKeyBytes(GetAddressForPsKey(psKey), numBytes);
		}
		return bytes;
	}
	
	
	protected int ReadPSKeyBitfieldUInt(JBDeviceIds.PsKey psKey, int wordNum, int msbitNum, int lsbitNum)
	{
		int val = 0;
		if (msbitNum < 16  &&  lsbitNum < 16  &&  msbitNum >= lsbitNum)
		{
			byte[] bytes = ReadPSKeyBytes(psKey);		// bytes are still big endian
			if (bytes != null  &&  bytes.length >= (wordNum+1)*2)
			{
				// Note that values are big endian
				// MSByte of msbit will be first in bytes array
				val = ((bytes[wordNum*2] & 0xFF) << 8) | (bytes[wordNum*2+1] & 0xFF);
				val = ( val & ( (1<<(msbitNum+1)) - 1) ) >> lsbitNum;
			}
		}
		return val;
	}
	
	
	protected boolean WritePSKeyBitfieldUInt(JBDeviceIds.PsKey psKey, int wordNum, int msbitNum, int lsbitNum, int valueInt)
	{
		boolean success = false;
		if (msbitNum < 16  &&  lsbitNum < 16  &&  msbitNum >= lsbitNum)
		{
			byte[] bytes = ReadPSKeyBytes(psKey);		// bytes are still big endian
			
			// Grow the array if the key is shorter than the requested word.
			int numBytes = bytes == null ? 0 : bytes.length;
			if (bytes == null  ||  numBytes < (wordNum+1) * 2)
			{
				numBytes = (wordNum+1) * 2;
				byte[] newByteArray = new byte[numBytes];
				if (bytes != null)
				{
					numBytes = bytes.length;
					System.arraycopy(bytes, 0, newByteArray, 0, numBytes);
				}
				bytes = newByteArray;
			}
			
			// Note that values are big endian
			// MSByte of msbit will be first in bytes array
			int val = ((bytes[wordNum*2] & 0xFF) << 8) | (bytes[wordNum*2+1] & 0xFF);	// cache the word, will write new one in here next
			int mask = (1<<(msbitNum+1 - lsbitNum)) - 1;						// make a ones mask for the length
			val &= ~(mask << lsbitNum);											// clear the bits in the cached word
			val |= valueInt << lsbitNum;										// insert the new value into the cached word
            bytes[wordNum*2] = (byte)(val >> 8);								// store the word into the byte array
            bytes[wordNum*2+1] = (byte)(val & 0xFF);
			
            success = WritePSKeyBytes(psKey, bytes);
		}
		return success;
	}



	
	/*
	 * Diagnostics
	 * 
	 */

	public boolean RunTesting()
	{
		int i = 0;

		JBDebug.print("Start test1 iteration " + i);
		while (i++ % 30 < 10)
		{
			if (m_serialConnection != null)
			{
				JBDebug.print("test iteration " + i);
				try {
					m_serialConnection.RunTestLED();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		JBDebug.print("Start test2 iteration " + i);
		while (i++ % 30 < 20)
		{
			if (m_serialConnection != null) {
				JBDebug.print("test iteration " + i);
				m_serialConnection.RunTestReadHSInternalData();
			}
		}

		JBDebug.print("Start test3 iteration " + i);
		while (i++ < 30)
		{
			JBDebug.print("test iteration " + i);
			RunTestPSKeyRW();
		}
		return true;
	}

	
	protected boolean RunTestPSKeyRW()
	{
		SpeedDialMode origVal = GetSpeedDialMode();
		
		SpeedDialMode testModeVal = origVal;
		if (origVal == SpeedDialMode.VoiceDial)
			testModeVal = SpeedDialMode.StoredNumberDial;
		else
			testModeVal = SpeedDialMode.VoiceDial;
			
		boolean setOK = SetSpeedDialMode(testModeVal);		// NOTE: no-retry
		if (!setOK)
		{
            return false;
		}
		else
		{
			SpeedDialMode getTestVal = GetSpeedDialMode();
			if (testModeVal != getTestVal)
				return false;
			else
				return true;
		}
	}

}
