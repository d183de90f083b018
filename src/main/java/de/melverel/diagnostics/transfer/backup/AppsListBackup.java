/*
 * Builds one "apps" record for every installed app from the package manager, with the label first
 * and the package name last to close the record, and writes them through WriteUtil into a file
 * named by OSUtils.createBackupFile.
 */
package de.melverel.diagnostics.transfer.backup;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import de.melverel.diagnostics.transfer.support.WriteUtil;
import de.melverel.diagnostics.transfer.support.XmlDataList;
import de.melverel.diagnostics.utils.OSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import wtg.Context;

/**
 * Writes the list of installed apps into a backup file: one record an app with its label and
 * package name.
 */
public class AppsListBackup {
    /**
     * @usage: writes the list and returns its file, or null when it cannot be opened or written
     */
    public static File writeInstalledAppsList() {
        PackageManager packageManager = Context.get().getPackageManager();
        ArrayList<XmlDataList> xmlList = new ArrayList<XmlDataList>();
        // Flag 0 asks for no extra metadata; on newer Android versions, package visibility rules
        // can limit which apps appear in the list.
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            WriteUtil.addXmlElementtoList("apps", "name", packageManager.getApplicationLabel(app).toString(), xmlList, false);
            // true marks "package" as the record's last entry, so name has to be added before it.
            WriteUtil.addXmlElementtoList("apps", "package", app.packageName, xmlList, true);
        }
        File file = new File(OSUtils.createBackupFile("InstalledApps.xml"));
        try {
            WriteUtil.writXmlFile(xmlList, new FileOutputStream(file));
        } catch (IOException e) {
            Log.e("AppsListBackup", "Cannot write " + file, e);
            return null;
        }
        return file;
    }
}
