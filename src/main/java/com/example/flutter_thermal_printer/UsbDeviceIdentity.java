/*
 * Identifies attached USB receipt printers and picks the one that a saved reference points to.
 * isPrinter accepts a device with a bulk OUT endpoint on a printer-class interface, or on a
 * vendor-class interface unless the device is a listed Ethernet adapter. Each device name gets a
 * random attachment token, kept in a synchronized map. binding marks the token when identical
 * printers are attached, and serial and uniqueSerial return a serial only when it is readable and,
 * for uniqueSerial, unambiguous. candidates lists matching printers and prunes tokens of vanished
 * devices; resolve then matches by saved serial first, then by name plus token, and otherwise
 * accepts only a sole candidate.
 */
package com.example.flutter_thermal_printer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class UsbDeviceIdentity {
  /**
   * Prefix for a handle issued while several identical printers were attached; resolve then
   * refuses to fall back to a single remaining candidate.
   */
  static final String EXPLICIT_ATTACHMENT = "selected:";
  /**
   * When false, serial returns null, so resolution relies only on attachment tokens.
   */
  private final boolean serialSupported;
  /**
   * Maps device name to a random UUID token that lives only in memory, so a handle from another
   * instance never matches and resolve falls back to the single-candidate rule.
   */
  private final Map<String, String> attachments = new HashMap<>();

  UsbDeviceIdentity(boolean serialSupported) { this.serialSupported = serialSupported; }
  UsbDeviceIdentity() { this(true); }

  /**
   * Removing the entry makes the next attachment call mint a new token, so handles holding the old
   * one stop matching.
   */
  synchronized void invalidate(String deviceName) { attachments.remove(deviceName); }
  synchronized void retain(Collection<String> liveNames) { attachments.keySet().retainAll(liveNames); }

  /**
   * Assigns a token the first time a device name is seen; later calls return the same token until
   * invalidate or retain drops it.
   */
  synchronized String attachment(UsbDevice device) {
    String key = device.getDeviceName();
    if (!attachments.containsKey(key)) {
      attachments.put(key, UUID.randomUUID().toString());
    }
    return attachments.get(key);
  }

  /**
   * The count includes the device itself. Example: two attached printers with the same vendor and
   * product IDs give duplicates 2, so the result is "selected:" plus the token; a lone printer
   * gives the bare token.
   */
  String binding(UsbManager usbManager, UsbDevice device) {
    int duplicates = 0;
    for (UsbDevice candidate : usbManager.getDeviceList().values()) {
      if (candidate.getVendorId() == device.getVendorId()
          && candidate.getProductId() == device.getProductId()
          && isPrinter(candidate)) {
        duplicates++;
      }
    }
    return (duplicates > 1 ? EXPLICIT_ATTACHMENT : "") + attachment(device);
  }

  String serial(UsbManager usbManager, UsbDevice device) {
    // Reading the serial requires permission, so without it the call is not attempted.
    if (!serialSupported || !usbManager.hasPermission(device)) return null;
    try {
      String serial = device.getSerialNumber();
      return serial == null || serial.trim().isEmpty() ? null : serial;
    } catch (SecurityException unavailable) {
      return null;
    }
  }

  /** Returns the device's serial only when no other attached identical printer may share it. */
  String uniqueSerial(UsbManager usbManager, UsbDevice device) {
    String serial = serial(usbManager, device);
    if (serial == null) return null;
    // Every other identical printer must be readable and report a different serial; one without
    // permission could hide a duplicate, so the serial is withheld.
    for (UsbDevice candidate : usbManager.getDeviceList().values()) {
      if (candidate.getDeviceName().equals(device.getDeviceName())
          || candidate.getVendorId() != device.getVendorId()
          || candidate.getProductId() != device.getProductId()
          || !isPrinter(candidate)) continue;
      if (!usbManager.hasPermission(candidate)) return null;
      String candidateSerial = serial(usbManager, candidate);
      if (serial.equals(candidateSerial)) return null;
    }
    return serial;
  }

  static boolean isPrinter(UsbDevice device) {
    // Hubs are rejected outright. Example: an unlisted device whose vendor-class interface has a
    // bulk OUT endpoint counts, a listed Ethernet adapter with the same layout does not, and a
    // printer-class interface counts on either.
    if (device.getDeviceClass() == UsbConstants.USB_CLASS_HUB) return false;
    boolean adapter = isKnownEthernetAdapter(device);
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface iface = device.getInterface(i);
      boolean compatible = iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
          || (!adapter && iface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC);
      if (!compatible) continue;
      for (int e = 0; e < iface.getEndpointCount(); e++) {
        UsbEndpoint ep = iface.getEndpoint(e);
        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
            && ep.getDirection() == UsbConstants.USB_DIR_OUT) return true;
      }
    }
    return false;
  }

  /** Known USB Ethernet adapters whose vendor-class bulk endpoints are not receipt-data paths. */
  private static boolean isKnownEthernetAdapter(UsbDevice device) {
    int vendor = device.getVendorId();
    int product = device.getProductId();
    if (vendor == 0x0b95) return product == 0x1790 || product == 0x178a;
    if (vendor == 0x0bda) {
      switch (product) {
        case 0x8050:
        case 0x8053:
        case 0x8152:
        case 0x8153:
        case 0x8155:
        case 0x8156:
        case 0x8157:
        case 0x815a:
          return true;
        default:
          return false;
      }
    }
    return false;
  }

  List<UsbDevice> candidates(UsbManager usbManager, String vendor, String product,
      UsbJobScheduler.Job job) throws UsbJobScheduler.Failure {
    if (vendor == null || product == null)
      throw job.failure("USB_INVALID_ARGUMENT", "Missing USB device identity");
    // Names of all attached devices, printers or not, are collected so retain prunes only tokens
    // of devices that are gone.
    Set<String> liveNames = new HashSet<>();
    List<UsbDevice> result = new ArrayList<>();
    boolean sawNonPrinter = false;
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      // Aborts enumeration once the job is cancelled, detached or past its deadline.
      job.check();
      liveNames.add(device.getDeviceName());
      // IDs arrive as decimal strings, so the device's ints are formatted before comparing.
      if (!vendor.equals(String.valueOf(device.getVendorId()))
          || !product.equals(String.valueOf(device.getProductId()))) continue;
      if (isPrinter(device)) result.add(device);
      else sawNonPrinter = true;
    }
    retain(liveNames);
    if (result.isEmpty()) {
      // A matching device without a usable endpoint reports USB_ENDPOINT_NOT_FOUND; no matching
      // device at all reports USB_DEVICE_NOT_FOUND.
      throw job.failure(sawNonPrinter ? "USB_ENDPOINT_NOT_FOUND" : "USB_DEVICE_NOT_FOUND",
          sawNonPrinter
              ? "Selected USB device is not a supported receipt printer"
              : "USB printer is not attached");
    }
    return result;
  }

  UsbDevice resolve(UsbManager usbManager, List<UsbDevice> candidates, String name, String savedSerial,
      String handle, UsbJobScheduler.Job job) throws UsbJobScheduler.Failure {
    // A saved serial takes precedence: every candidate must grant permission so a duplicate serial
    // cannot go unseen, and exactly one must match.
    if (savedSerial != null && !savedSerial.isEmpty()) {
      UsbDevice exact = null;
      for (UsbDevice candidate : candidates) {
        if (!usbManager.hasPermission(candidate))
          throw job.failure("USB_PERMISSION_REQUIRED", "Allow USB access to identify the printer");
        if (savedSerial.equals(serial(usbManager, candidate))) {
          if (exact != null)
            throw job.failure("USB_DEVICE_AMBIGUOUS",
                "Multiple printers report the saved USB serial number");
          exact = candidate;
        }
      }
      if (exact == null)
        throw job.failure("USB_DEVICE_NOT_FOUND", "The printer with the saved USB serial number is not attached");
      return exact;
    }
    // Strips the marker to recover the token; a token matches only together with the same device
    // name.
    boolean explicit = handle != null && handle.startsWith(EXPLICIT_ATTACHMENT);
    String attachment = explicit ? handle.substring(EXPLICIT_ATTACHMENT.length()) : handle;
    if (attachment != null && !attachment.isEmpty()) {
      for (UsbDevice candidate : candidates) {
        if (candidate.getDeviceName().equals(name) && attachment(candidate).equals(attachment)) return candidate;
      }
    }
    // With no token match, a sole candidate is accepted unless the handle was issued while
    // duplicates existed.
    if (candidates.size() != 1 || explicit)
      throw job.failure("USB_DEVICE_AMBIGUOUS", "Multiple identical USB printers are attached; select the correct printer again");
    return candidates.get(0);
  }
}
