/*
 * Holds the state the game shares between its parts: the player, maps of other tadpoles and of
 * arrows keyed by string, the feature image and the specks. The constructor builds one UserProfile
 * and hands that same instance to the player and the feature image. Every collection is created
 * once and returned directly, so callers change it in place rather than replacing it.
 */
package com.nordario.hi.android.game;

import android.content.Context;

import com.nordario.hi.android.game.render.Arrow;
import com.nordario.hi.android.game.render.FeatureImage;
import com.nordario.hi.android.game.render.Speck;
import com.nordario.hi.android.game.render.Tadpole;
import com.nordario.hi.android.game.render.UserProfile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared game state: the player tadpole, the feature image, the profile and a fixed pool of
 * 100 specks created up front.
 */
public class GameContext {

    /**
     * Static, so one queue is shared by every GameContext in the process.
     */
    public static final LinkedList<Tadpole> pendingQueue = new LinkedList<Tadpole>();

    /**
     * ConcurrentHashMap lets different threads read and change entries without an outside lock.
     */
    private final ConcurrentHashMap<String, Arrow> arrows = new ConcurrentHashMap<String, Arrow>();

    private final ConcurrentHashMap<String, Tadpole> tadpoles;

    private final Tadpole player;

    private final FeatureImage featureImage;

    private final ArrayList<Speck> specks = new ArrayList<Speck>(100);

    private UserProfile profile;

    private final float density;

    public GameContext(Context context, float width, float height, float density) {
        super();
        profile = new UserProfile(context, density);
        tadpoles = new ConcurrentHashMap<String, Tadpole>();
        player = new Tadpole(context, width, height, profile);
        featureImage = new FeatureImage(profile);
        this.density = density;
        // Gives the player a fixed id string that no other tadpole id is expected to use.
        player.setUserId("__user_tadpole_key__");
        // The list was sized for 100, matching this loop, so it never grows.
        for (int i = 0; i < 100; i++) {
            specks.add(new Speck());
        }
    }

    public Tadpole getPlayer() {
        return player;
    }

    public FeatureImage getFeatureImage() {
        return featureImage;
    }

    public ConcurrentHashMap<String, Tadpole> getTadpoles() {
        return tadpoles;
    }

    public ArrayList<Speck> getSpecks() {
        return specks;
    }

    public ConcurrentHashMap<String, Arrow> getArrows() {
        return arrows;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public float getDensity() {
        return density;
    }

}
