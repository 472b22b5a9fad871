/*
 * Splits one package file into up to four firmware sections and builds the plain and encrypted
 * firmware for side A or side B from them. A '; file:' line switches which section receives the
 * lines that follow. Lines before any recognized marker are dropped, and the marker lines
 * themselves are not passed on. Each chosen section is parsed into its own WBFirmware, while a
 * section with no lines yields null, so either getter may return null.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.io.FileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WBFirmwarePackage
{
    private static final Logger log = new Logger(WBFirmwarePackage.class);
    
    /**
     * Marks the section being filled while the file is scanned; under NONE, lines are discarded.
     */
    public enum WFPackageFirmwareFile {
        WF_PACKAGE_FIRMWARE_NONE,
        WF_PACKAGE_FIRMWARE_A, 
        WF_PACKAGE_FIRMWARE_B, 
        WF_PACKAGE_FIRMWARE_A_ENCRYPTED, 
        WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
    }
    
    /**
     * Either may be null when the package file had no lines for that variant.
     */
    private final WBFirmware firmwarePlain, firmwareEncrypted;

    public static WBFirmwarePackage fromFile(File file, boolean firmwareA) {
        log.d("fromFile", file);
        
        List<String> lines = new ArrayList<>();
        FileReader.ReadLinesResult read = FileReader.readLines(file, lines);
        if (read != FileReader.ReadLinesResult.SUCCESS) {
            log.e("fromFile reading file FAILED", file, read);
            // A read failure gives null rather than a package.
            return null;
        }
        
        WFPackageFirmwareFile fwType = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_NONE;
        
        List<String> fwLinesA   = new ArrayList<>();
        List<String> fwLinesB   = new ArrayList<>();
        List<String> fwLinesAEn = new ArrayList<>();
        List<String> fwLinesBEn = new ArrayList<>();
        
        for (String line : lines) {
            if (line.length() <= 0) {
                continue;
            } else if (line.startsWith("; file:")) {
                // Names match case-insensitively, and the encrypted sections accept both the
                // 'Encrypted' and 'Encyrpted' spellings.
                String val = parseValue(line);
                if (val.equalsIgnoreCase("firmwareA")) {
                    fwType = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A;
                } else if (val.equalsIgnoreCase("firmwareB")) {
                    fwType = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B;
                } else if (val.equalsIgnoreCase("firmwareA_Encrypted") || val.equalsIgnoreCase("firmwareA_Encyrpted")) {
                    fwType = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A_ENCRYPTED;
                } else if (val.equalsIgnoreCase("firmwareB_Encrypted") || val.equalsIgnoreCase("firmwareB_Encyrpted")) {
                    fwType = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
                } else {
                    // An unknown name is only logged: fwType keeps its previous value, so the
                    // lines that follow go on into the last recognized section.
                    log.e("fromFile unexpected file token", val);
                }
            } else {
                switch (fwType) {
                    case WF_PACKAGE_FIRMWARE_A:
                        fwLinesA.add(line);
                        break;
                    case WF_PACKAGE_FIRMWARE_B:
                        fwLinesB.add(line);
                        break;
                    case WF_PACKAGE_FIRMWARE_A_ENCRYPTED:
                        fwLinesAEn.add(line);
                        break;
                    case WF_PACKAGE_FIRMWARE_B_ENCRYPTED:
                        fwLinesBEn.add(line);
                        break;
                    default:
                        break;
                }
            }
        }
        
        // Only the two sections for the requested side are parsed; lines collected for the other
        // side are dropped.
        if (firmwareA) {
            
            log.i("fromFile creating package for firmware A");
            
            WBFirmware fwA;
            if (fwLinesA.size() > 0) {
                log.i("fromFile firmwareA (plain) supported");
                fwA = new WBFirmware();
                // The parse result is not checked, so a section whose parsing stops early still
                // yields a firmware holding the blocks read so far.
                fwA.parseLines(fwLinesA);
            } else {
                log.e("fromFile firmwareA (plain) not supported");
                fwA = null;
            }
            
            WBFirmware fwAEn;
            if (fwLinesAEn.size() > 0) {
                log.i("fromFile firmwareA (encrypted) supported");
                fwAEn = new WBFirmware();
                fwAEn.parseLines(fwLinesAEn);
            } else {
                log.e("fromFile firmwareA (encrypted) not supported");
                fwAEn = null;
            }
            
            return new WBFirmwarePackage(fwA, fwAEn);
            
        } else {
            
            log.i("fromFile creating package for firmware B");
            
            WBFirmware fwB;
            if (fwLinesB.size() > 0) {
                log.i("fromFile firmwareB (plain) supported");
                fwB = new WBFirmware();
                fwB.parseLines(fwLinesB);
            } else {
                log.e("fromFile firmwareB (plain) not supported");
                fwB = null;
            }
            
            WBFirmware fwBEn;
            if (fwLinesBEn.size() > 0) {
                log.i("fromFile firmwareB (encrypted) supported");
                fwBEn = new WBFirmware();
                fwBEn.parseLines(fwLinesBEn);
            } else {
                log.e("fromFile firmwareB (encrypted) not supported");
                fwBEn = null;
            }
            
            return new WBFirmwarePackage(fwB, fwBEn);
        }
    }

    /**
     * Private, so packages come only from fromFile.
     */
    private WBFirmwarePackage(WBFirmware firmwarePlain, WBFirmware firmwareEncrypted) {
        this.firmwarePlain     = firmwarePlain;
        this.firmwareEncrypted = firmwareEncrypted;
    }

    public WBFirmware getFirmwarePlain() {
        return firmwarePlain;
    }
    
    public WBFirmware getFirmwareEncrypted() {
        return firmwareEncrypted;
    }
    
    private static String parseValue(String line) {
        // Needs exactly two parts after splitting on ':'. '; file: firmwareB' gives 'firmwareB',
        // while a value that itself contains a colon gives an empty string, which fromFile logs as
        // an unexpected token.
        String[] arr = line.split(":");
        if(arr.length == 2) {
            return arr[1].trim();
        } else {
            return "";
        }
    }
}
