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
 * Shared game state: the player tadpole, the feature image, the image store and a fixed pool of
 * 100 specks created up front.
 */
public class GameContext {

    public static final LinkedList<Tadpole> pendingQueue = new LinkedList<Tadpole>();

    private final ConcurrentHashMap<String, Arrow> cache = new ConcurrentHashMap<String, Arrow>();

    private final ConcurrentHashMap<String, Tadpole> sessions;

    private final Tadpole world;

    private final FeatureImage camera;

    /**
     * Capacity matches the 100 specks added in the constructor, so the list never has to grow.
     */
    private final ArrayList<Speck> tadpoles = new ArrayList(100);

    private UserProfile imageStore;

    private final float density;

    public GameContext(Context context, float width, float height, float density) {
        super();
        imageStore = new UserProfile(context, density);
        sessions = new ConcurrentHashMap<String, Tadpole>();
        world = new Tadpole(context, width, height, imageStore);
        camera = new FeatureImage(imageStore);
        this.density = density;
        // A fixed id for the player's tadpole, distinct from the id FeatureImage gives its own
        // tadpole.
        world.setUserId("__user_tadpole_key__");
        for (int i = 0; i < 100; i++) {
            tadpoles.add(new Speck());
        }
    }

    public Tadpole getWorld() {
        return world;
    }

    public FeatureImage getCamera() {
        return camera;
    }

    public ConcurrentHashMap<String, Tadpole> getSessions() {
        return sessions;
    }

    public ArrayList<Speck> getTadpoles() {
        return tadpoles;
    }

    public ConcurrentHashMap<String, Arrow> getCache() {
        return cache;
    }

    public UserProfile getImageStore() {
        return imageStore;
    }

    public float getDensity() {
        return density;
    }

}
