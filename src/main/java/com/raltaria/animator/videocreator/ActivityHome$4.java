package com.raltaria.animator.videocreator;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.raltaria.animator.videocreator.service.BackupRestoreProjectService;

final class ActivityHome$4
    implements DialogInterface.OnClickListener
{

    final ActivityHome home;
    final Uri uri;

    ActivityHome$4(ActivityHome activityhome, Uri uri1)
    {
        home = activityhome;
        uri = uri1;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        Intent intent = new Intent(App.getAppContext(), BackupRestoreProjectService.class);
        intent.setAction("com.raltaria.animator.videocreator.action.IMPORT_PROJECT");
        intent.putExtra("data", uri);
        home.startService(intent);
    }
}
