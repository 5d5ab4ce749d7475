// Stand-in for Minecraft's HierarchicalModel: a model over one part tree, found by part name.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Optional;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public abstract ModelPart root();

    /** The first part (depth first) with this name below the root. */
    public Optional<ModelPart> getAnyDescendantWithName(String name) { return find(root(), name); }

    private static Optional<ModelPart> find(ModelPart part, String name) {
        if (part.hasChild(name)) return Optional.of(part.getChild(name));
        for (ModelPart child : part.children().values()) {
            Optional<ModelPart> found = find(child, name);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root().render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
