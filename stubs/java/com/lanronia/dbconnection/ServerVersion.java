/*
 * Stand-in for the host product's connection layer: a server version such as "10.2", compared
 * part by part as numbers.
 */
package com.lanronia.dbconnection;

import java.util.Arrays;

/**
 * Parses a dotted version into integer parts and compares it with another part by part, a missing
 * part counting as zero, so 10.2 equals 10.2.0.
 */
public final class ServerVersion implements Comparable<ServerVersion> {

	private final int[] parts;

	public ServerVersion(String text) {
		String[] split = text.trim().split("\\.");
		parts = new int[split.length];
		for (int i = 0; i < split.length; i++) {
			parts[i] = Integer.parseInt(split[i]);
		}
	}

	@Override
	public int compareTo(ServerVersion other) {
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			int difference = part(i) - other.part(i);
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private int part(int index) {
		return index < parts.length ? parts[index] : 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ServerVersion && compareTo((ServerVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		int length = parts.length;
		while (length > 0 && parts[length - 1] == 0) {
			length--;
		}
		return Arrays.hashCode(Arrays.copyOf(parts, length));
	}

	@Override
	public String toString() {
		StringBuilder build = new StringBuilder();
		for (int part : parts) {
			build.append(build.length() == 0 ? "" : ".").append(part);
		}
		return build.toString();
	}
}
