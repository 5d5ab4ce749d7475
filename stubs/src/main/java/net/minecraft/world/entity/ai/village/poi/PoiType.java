// Stand-in for Minecraft's PoiType: a kind of point of interest (village bed, job site ...).
package net.minecraft.world.entity.ai.village.poi;

public record PoiType(int maxTickets, int validRange) {
}
