package flipboard.json;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import serialization.PreserveUnknownElements;
import com.google.gson.reflect.TypeToken;

public class JsonUtils {
	public static Gson mapper;

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Map<String, Object> toMap(JsonObject jo) {
		Map<String, Object> map = new ArrayMap<String, Object>();
		for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
			map.put(entry.getKey(), toJavaObject(entry.getValue()));
		}
		return map;
	}

	/**
	 * Parse a JSON file into an object
	 *
	 * @param file The file to parse
	 * @param type The type to parse into
	 * @param <T>  The type to parse into
	 * @return the object represented by the file
	 */
	public static <T> T readFromFile(File file, Class<T> type) {
		T ret = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			ret = (T) mapper.fromJson(reader, type);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			closeQuietly(reader);
		}
		return ret;
	}

	/**
	 * Parse a JSON file into an object
	 *
	 * @param file The file to parse
	 * @param type The type to parse into
	 * @param <T>  The type to parse into
	 * @return the object represented by the file
	 */
	public static <T> T readFromFileType(File file, Type type) {
		T ret = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			ret = mapper.fromJson(reader, type);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			closeQuietly(reader);
		}
		return ret;
	}

	/**
	 * Always closes the stream, even on failure, and returns null when parsing fails.
	 */
	public static <T> T readFromStream(InputStream inputStream, Class<T> clazz) {
		try {
			return mapper.fromJson(new InputStreamReader(inputStream), clazz);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return null;
		} finally {
			closeQuietly(inputStream);
		}
	}

	public static <T> T readFromStreamType(InputStream inputStream, Type type) {
		try {
			return mapper.fromJson(new InputStreamReader(inputStream), type);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return null;
		} finally {
			closeQuietly(inputStream);
		}
	}

	public static <T> T readFromStreamToken(InputStream inputStream, TypeToken<T> token) {
		try {
			return mapper.fromJson(new InputStreamReader(inputStream), token.getType());
		} catch (Throwable ex) {
			ex.printStackTrace();
			return null;
		} finally {
			closeQuietly(inputStream);
		}
	}

	/**
	 * Swallows all parse errors and returns null, so a null result cannot be told apart from a
	 * JSON literal null.
	 */
	public static <T> T fromJson(String json, Class<T> type) {
		try {
			return mapper.fromJson(json, type);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static <T> T fromJsonToken(String json, TypeToken<T> token) {
		T ret = null;
		try {
			ret = (T) mapper.fromJson(json, token.getType());
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Deserialize bytes of JSON as an object.
	 *
	 * @param data Bytes of Json
	 * @param type the type to deserialize to
	 * @param <T>  the type to deserialize to
	 * @return the deserialized object
	 */
	public static <T> T fromBytes(byte[] data, Class<T> type) {
		return readFromStream(new ByteArrayInputStream(data), type);
	}

	/**
	 * Deserialize bytes of JSON as an object.
	 *
	 * @param data Bytes of Json
	 * @param type the type to deserialize to
	 * @param <T>  the type to deserialize to
	 * @return the deserialized object
	 */
	public static <T> T fromBytesType(byte[] data, Type type) {
		return readFromStreamType(new ByteArrayInputStream(data), type);
	}

	public static <T> T fromBytesToken(byte[] data, TypeToken<T> token) {
		return readFromStreamToken(new ByteArrayInputStream(data), token);
	}

	/**
	 * Deserialize an InputStream containing one JSON object per line to an iterator of objects.
	 *
	 * @param inputStream to parse
	 */
	public static <T> JsonIterator<T> fromJsonStreaming(InputStream inputStream, Class<T> clazz) {
		return streamFrom(inputStream, clazz);
	}

	public static <T> JsonIterator<T> fromJsonStreaming(byte[] data, Class<T> clazz) {
		return streamFrom(new ByteArrayInputStream(data), clazz);
	}

	public static <T> JsonIterator<T> streamFrom(
			InputStream inputStream,
			Class<T> clazz) {
		BufferedReader reader =
				new BufferedReader(new InputStreamReader(inputStream));
		try {
			return new JsonIterator.ReaderJsonIterator<>(reader, clazz);
		} catch (Throwable t) {
			t.printStackTrace();
			return new JsonIterator.EmptyJsonIterator<>();
		}
	}

	/**
	 * May be null until registerUnknownElementTypes has run, since nothing else assigns it.
	 */
	public static Gson getMapper() {
		return mapper;
	}

	/**
	 * Converts a parsed tree to plain Java values: objects become maps, arrays lists, JSON null
	 * becomes null. Numbers become BigInteger when integral, e.g. "12", otherwise BigDecimal, e.g.
	 * "1.5".
	 */
	private static Object toJavaObject(JsonElement jv) {
		if (jv.isJsonObject()) {
			return toMap(jv.getAsJsonObject());
		}
		else if (jv.isJsonArray()) {
			JsonArray array = jv.getAsJsonArray();
			List<Object> list = new ArrayList<Object>(array.size());
			for (JsonElement each : array) {
				list.add(toJavaObject(each));
			}
			return list;
		}
		else if (jv.isJsonNull()) {
			return null;
		}
		else {
			JsonPrimitive jp = jv.getAsJsonPrimitive();
			if (jp.isBoolean()) {
				return jp.getAsBoolean();
			}
			else if (jp.isString()) {
				return jp.getAsString();
			}
			else {
				String str = jp.getAsString();
				try {
					return new BigInteger(str);
				} catch (NumberFormatException ignored) {
					return new BigDecimal(str);
				}
			}
		}
	}

	private static Gson createMapper() {
		GsonBuilder mb = new GsonBuilder();
		mb.setLenient();
		mb.registerTypeAdapter(Map.class, new JsonDeserializer<Map>() {
			@Override
			public Map deserialize(JsonElement json, Type t, JsonDeserializationContext c) throws JsonParseException {
				return toMap(json.getAsJsonObject());
			}
		});
		return mb.create();
	}

	private static final class UnknownElementsAdapter<T extends PreserveUnknownElements>
			extends TypeAdapter<T> {
		final Class<T> type;
		final Gson mapper;

		UnknownElementsAdapter(Class<T> type, Gson mapper) {
			this.type = type;
			this.mapper = mapper;
		}

		/**
		 * Parses the whole object into a map first, binds known fields by re-serializing the map
		 * through the intermediate mapper, then keeps the entries not written back by the known
		 * fields as the unknown elements.
		 */
		@Override
		public T read(JsonReader in) {
			Map<String, Object> unknownElements =
					toMap(JsonParser.parseReader(in).getAsJsonObject());
			String json = JsonUtils.toJson(unknownElements);
			T item = mapper.fromJson(json, type);
			unknownElements.keySet().removeAll(
					toMap(JsonParser.parseString(mapper.toJson(item)).getAsJsonObject()).keySet());
			item.setUnknownElements(unknownElements);
			return item;
		}

		/**
		 * Detaches the unknown elements before serializing so they are not written twice, then
		 * restores them on the value afterward.
		 */
		@Override
		public void write(JsonWriter out, T value) {
			Map<String, Object> unknownElements = value.getUnknownElements();
			value.setUnknownElements(null);
			Map<String, Object> fromValue =
					toMap(JsonParser.parseString(mapper.toJson(value)).getAsJsonObject());
			// Known fields are put last so they override any stale copy of the same key among the
			// unknown elements.
			if (unknownElements != null && !unknownElements.isEmpty()) {
				Map<String, Object> combined = new ArrayMap<>();
				combined.putAll(unknownElements);
				combined.putAll(fromValue);
				fromValue = combined;
			}
			// Writes through the shared mapper, which must already exist when this adapter runs.
			JsonUtils.mapper.toJson(fromValue, Map.class, out);
			value.setUnknownElements(unknownElements);
		}
	}

	/**
	 * Replaces the shared mapper entirely; the adapters use a separate intermediate mapper so
	 * binding known fields does not recurse back into them.
	 */
	@SafeVarargs
	public static void registerUnknownElementTypes(Class<? extends PreserveUnknownElements> ...classes) {
		GsonBuilder mb = new GsonBuilder();
		mb.setLenient();
		Gson intermediateTypeAdapterMapper = createMapper();
		for (Class<? extends PreserveUnknownElements> cls : classes) {
			mb.registerTypeHierarchyAdapter(cls, new UnknownElementsAdapter(cls, intermediateTypeAdapterMapper).nullSafe());
		}
		mapper = mb.create();
	}

	/**
	 * On failure returns an immutable empty list, not null.
	 */
	public static <T> List<T> fromJsonList(String json, TypeToken<List<T>> tok) {
		try {
			return (List<T>) mapper.fromJson(json, tok.getType());
		} catch (Throwable e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	public static String toJson(Object model) {
		try {
			return mapper.toJson(model);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Write an object to a file as JSON
	 *
	 * @param object the object to write to file
	 * @param file   the file to write to
	 */
	public static void writeToFile(Object object, File file) {
		// Deletes any existing file before writing; an error is only printed, so the file may be
		// left empty or partial.
		BufferedWriter writer = null;
		try {
			file.getAbsoluteFile().getParentFile().mkdirs();
			file.delete();
			file.createNewFile();
			writer = new BufferedWriter(new FileWriter(file));
			mapper.toJson(object, writer);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			closeQuietly(writer);
		}
	}

	/**
	 * Write an object to an OutputStream as JSON
	 *
	 * @param object the object to write to the OutputStream
	 * @param out    the OutputStream to write to
	 */
	public static void writeToStream(Object object, OutputStream out) {
		OutputStreamWriter osw = new OutputStreamWriter(out);
		try {
			mapper.toJson(object, osw);
			osw.flush();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serialize an object as JSON.
	 *
	 * @param model the object to serialize
	 * @return byte array of the JSON string
	 */
	public static byte[] toBytes(Object model) {
		try {
			return mapper.toJson(model).getBytes();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
}
