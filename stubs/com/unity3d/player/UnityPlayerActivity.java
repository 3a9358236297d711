/*
 * Stand-in for Unity's engine (its com.unity3d.player.UnityPlayerActivity), not Unity's code. When
 * created it becomes UnityPlayer.currentActivity, as Unity's player does, and shows a plain view
 * where the game would be drawn.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        View game = new View(this);
        game.setBackgroundColor(Color.DKGRAY);
        setContentView(game);
    }
}
