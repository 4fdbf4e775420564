/*
 * Writes a receipt in chunks of at most 1024 bytes through a caller-supplied Transfer, pausing 20
 * ms between chunks; UsbPrinter supplies bulkTransfer and Thread.sleep.
 */
package com.example.flutter_thermal_printer;

final class UsbReceiptWriter {
    interface Transfer {
        int write(byte[] data, int offset, int length, int timeout) throws Exception;
    }

    interface Pause {
        void sleep(long milliseconds) throws InterruptedException;
    }

    static void send(
        UsbJobScheduler.Job job,
        byte[] receipt,
        Transfer transfer,
        Pause pause
    ) throws Exception {
        int written = 0;
        while (written < receipt.length) {
            // For 2500 bytes that are each fully accepted, the chunks are 1024, 1024 and 452.
            int length = Math.min(1024, receipt.length - written);
            int timeout = job.transferTimeoutMillis();
            job.phase = "write";
            job.beginWrite();
            int accepted = transfer.write(receipt, written, length, timeout);
            // A partial acceptance is allowed, and the next chunk starts at the new offset.
            if (accepted <= 0 || accepted > length) {
                throw job.failure(
                    "USB_TRANSFER_FAILED",
                    "USB transfer did not confirm accepted bytes"
                );
            }
            written += accepted;
            job.bytesAccepted = written;
            job.check();
            if (written < receipt.length) pause.sleep(20);
        }
    }
}
