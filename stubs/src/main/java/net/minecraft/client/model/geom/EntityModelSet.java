// Stand-in for Minecraft's EntityModelSet: bakes a fresh part tree for a layer (humanoid, player or horse shapes; no cubes).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EntityModelSet {
    private static final Set<String> HUMANOIDS = Set.of("zombie", "skeleton", "husk", "drowned", "stray", "wither_skeleton",
            "bogged", "zombie_villager", "piglin", "player", "player_slim", "armor_stand");

    /**
     * Only these fixed vanilla names are known, and the layer's second part is ignored, so armor
     * layers get the same tree as the main one; the real set bakes any registered layer
     * definition, cubes included.
     */
    public ModelPart bakeLayer(ModelLayerLocation location) {
        String model = location.model().getPath();
        if (model.equals("horse")) return horse();
        if (model.equals("vex") || model.equals("allay")) return winged();
        if (HUMANOIDS.contains(model)) return humanoid(model.startsWith("player"));
        throw new IllegalArgumentException("No model for layer " + location);
    }

    private static ModelPart part(float x, float y, float z, Map<String, ModelPart> children) {
        ModelPart p = new ModelPart(children);
        p.setPos(x, y, z);
        p.setInitialPose();
        return p;
    }

    private static ModelPart leaf(float x, float y, float z) { return part(x, y, z, Map.of()); }

    private static ModelPart humanoid(boolean player) {
        Map<String, ModelPart> c = new HashMap<>();
        c.put("head", leaf(0, 0, 0));
        c.put("hat", leaf(0, 0, 0));
        c.put("body", leaf(0, 0, 0));
        c.put("right_arm", leaf(-5, 2, 0));
        c.put("left_arm", leaf(5, 2, 0));
        c.put("right_leg", leaf(-1.9F, 12, 0));
        c.put("left_leg", leaf(1.9F, 12, 0));
        if (player) {
            c.put("ear", leaf(0, 0, 0));
            c.put("cloak", leaf(0, 0, 0));
            c.put("jacket", leaf(0, 0, 0));
            c.put("right_sleeve", leaf(-5, 2, 0));
            c.put("left_sleeve", leaf(5, 2, 0));
            c.put("right_pants", leaf(-1.9F, 12, 0));
            c.put("left_pants", leaf(1.9F, 12, 0));
        }
        return part(0, 0, 0, c);
    }

    private static ModelPart winged() {
        ModelPart body = part(0, 4, 0, Map.of("right_arm", leaf(-1.75F, 0.25F, 0), "left_arm", leaf(1.75F, 0.25F, 0)));
        ModelPart root = part(0, 20, 0, Map.of("head", leaf(0, -3.99F, 0), "body", body,
                "right_wing", leaf(-0.5F, 1, 1), "left_wing", leaf(0.5F, 1, 1)));
        return part(0, 0, 0, Map.of("root", root));
    }

    private static ModelPart horse() {
        Map<String, ModelPart> head = Map.of("head", leaf(0, 0, 0), "mane", leaf(0, 0, 0), "upper_mouth", leaf(0, 0, 0));
        Map<String, ModelPart> c = new HashMap<>();
        c.put("body", part(0, 11, 5, Map.of("tail", leaf(0, -5, 2))));
        c.put("head_parts", part(0, 4, -12, head));
        c.put("right_hind_leg", leaf(-3, 14, 7));
        c.put("left_hind_leg", leaf(3, 14, 7));
        c.put("right_front_leg", leaf(-3, 14, -10));
        c.put("left_front_leg", leaf(3, 14, -10));
        return part(0, 0, 0, c);
    }
}
