package org.vv.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Picks a word pair from org/vv/data/words.txt on the class path. Each line of that file is an
 * English word or phrase, a tab, and its Chinese meaning.
 */
public class WordsLoader {

	/**
	 * Returns "en" and "ch" of one line chosen at random. Every call reads the file again.
	 */
	public HashMap<String, String> getRandomWords() {
		ArrayList<String[]> words = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				this.getClass().getClassLoader().getResourceAsStream("org/vv/data/words.txt"),
				StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] pair = line.split("\t");
				if (pair.length == 2) {
					words.add(pair);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] pair = words.get(new Random().nextInt(words.size()));
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("en", pair[0]);
		map.put("ch", pair[1]);
		return map;
	}
}
