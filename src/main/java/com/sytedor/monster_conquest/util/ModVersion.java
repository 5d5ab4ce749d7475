package com.sytedor.monster_conquest.util;

import org.jetbrains.annotations.Nullable;

/**
 * 模组版本号：点分数字（如 {@code 1.4.2}），可带 {@code v} 前缀与 {@code -后缀}（预发布，低于同号正式版）。
 * 供更新检查比较版本新旧。
 */
public final class ModVersion {

    private final int[] parts;
    private final String qualifier;

    private ModVersion(int[] parts, String qualifier) {
        this.parts = parts;
        this.qualifier = qualifier;
    }

    /** 解析版本号；格式不合法时返回 null。 */
    @Nullable
    public static ModVersion parse(@Nullable String text) {
        if (text == null) return null;
        String s = text.trim();
        // Only one leading v or V is removed.
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        String qualifier = "";
        // Everything after the first dash is the qualifier, including any further dashes. A
        // trailing dash, as in "1.2-", is rejected.
        int dash = s.indexOf('-');
        if (dash >= 0) {
            qualifier = s.substring(dash + 1);
            s = s.substring(0, dash);
            if (qualifier.isEmpty()) return null;
        }
        // The -1 limit keeps empty tokens, so "1.2." and "1..2" fail the empty check.
        String[] tokens = s.split("\\.", -1);
        int[] parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].isEmpty() || !tokens[i].chars().allMatch(Character::isDigit)) return null;
            try {
                parts[i] = Integer.parseInt(tokens[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return new ModVersion(parts, qualifier);
    }

    /** 是否比 {@code other} 新：逐段比较数字（缺的段按 0），相同时正式版新于预发布版。 */
    public boolean isNewerThan(ModVersion other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) return a > b;
        }
        // With equal numbers, a release is newer than any pre-release. Pre-releases compare as
        // plain strings, so "beta" is newer than "alpha".
        if (qualifier.isEmpty() != other.qualifier.isEmpty()) return qualifier.isEmpty();
        return qualifier.compareTo(other.qualifier) > 0;
    }

    /** 显示用文本，如 {@code 1.4.2} 或 {@code 1.5.0-beta}。 */
    public String display() {
        StringBuilder sb = new StringBuilder();
        // Prints the parsed numbers, so "v01.4" displays as "1.4".
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) sb.append('.');
            sb.append(parts[i]);
        }
        if (!qualifier.isEmpty()) sb.append('-').append(qualifier);
        return sb.toString();
    }
}
