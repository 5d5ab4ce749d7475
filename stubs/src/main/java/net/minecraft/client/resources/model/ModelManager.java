// Stand-in for Minecraft's ModelManager: baked models are not kept here; armor layers only hold a reference.
package net.minecraft.client.resources.model;

public class ModelManager {}
