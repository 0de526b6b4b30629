/*
 * Describes one named view property in three layers: a JSON-side type S, a Converter between S and
 * the internal type T, and a ViewProperty that reads and writes T on a view class. getValue and
 * toJson read through mapper then converter; setValue checks value and view types, converts back,
 * applies, and logs failures instead of throwing. The binding also keeps a list of reflected
 * methods that a ViewHandlerRegistry can attach.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinding<S, T, V> {
    private String name;
    private PropertyJsonType<S> sourceType;
    private Converter<S, T> converter;
    private ViewProperty<T, V> mapper;
    private List<Method> methods = new ArrayList<>();

    private ViewBinding(String name, PropertyJsonType<S> sourceType,
                        Converter<S, T> converter, ViewProperty<T, V> mapper) {
        this.name = name;
        this.sourceType = sourceType;
        this.converter = converter;
        this.mapper = mapper;
    }

    public static <S, T, V> ViewBinding<S, T, V> create(String name, PropertyJsonType<S> sourceType,
                                                        Converter<S, T> converter, ViewProperty<T, V> mapper) {
        return new ViewBinding<>(name, sourceType, converter, mapper);
    }

    public static <V> ViewBinding<Number, Integer, V> create(String name, NumberJsonType type,
                                                             ViewProperty<Integer, V> mapper) {
        // The converter is built from the number type held by the NumberJsonType.
        return create(name, type, new NumberConverter(type.getNumberType()), mapper);
    }

    public static <V> ViewBinding<Number, Integer, V> create(String name, NumberJsonType type,
                                                             Class<V> klass) {
        // The property name also serves as the method name given to MethodRef, with int as the
        // value type.
        return create(name, type, MethodRef.of(klass, int.class, name));
    }

    public String getName() {
        return name;
    }

    public Converter<S, T> getConverter() {
        return converter;
    }

    public ViewProperty<T, V> getMapper() {
        return mapper;
    }

    public PropertyJsonType<S> getValueInfo() {
        return sourceType;
    }

    public S getValue(View view) throws JSONException, PropertyException {
        // Rejects views that are not of the mapper's class before the cast below.
        if (!mapper.getViewClass().isInstance(view)) {
            throw new JSONException(String.format(strings[0], name, mapper.getViewClass(), view));
        }
        return converter.serialize(mapper.readValue(mapper.getViewClass().cast(view)));
    }

    public void setValue(View view, Object value) {
        try {
            Class type = sourceType.getType();
            // A null value also fails here, because isInstance is false for null; the message then
            // reports a null class.
            if (!type.isInstance(value)) {
                throw new JSONException(String.format(strings[2], this.name, sourceType.getType(), value, value == null ? null : value.getClass()));
            }
            if (!this.mapper.getViewClass().isInstance(view)) {
                throw new JSONException(String.format(strings[4], this.name, this.mapper.getViewClass(), view));
            }
            // The unchecked cast to S is backed by the isInstance check above.
            this.mapper.applyValue(this.mapper.getViewClass().cast(view), converter.deserialize((S) type.cast(value)));
        } catch (JSONException e) {
            ApptimizeLog.infoForced(TAG, String.format(strings[3], name), e);
        } catch (PropertyException e) {
            ApptimizeLog.infoForced(TAG, String.format(strings[1], name), e);
        }
    }

    public JSONObject toJson(View view) throws JSONException, PropertyException {
        S value = getValue(view);
        // A property that reads as null produces no JSON object at all.
        if (value == null) {
            return null;
        } else {
            return sourceType.toJson(name, value);
        }
    }

    public List<Method> getMethods() {
        // A read-only view over the live list, so later addMethod calls show through it.
        return Collections.unmodifiableList(methods);
    }

    public void addMethod(Method method) {
        methods.add(method);
    }

    public ViewBinding bindMethod(ViewHandlerRegistry registry, Method method) {
        registry.bindMethod(this, method);
        return this;
    }

    public ViewBinding bindMethodByName(ViewHandlerRegistry registry, String name, Class<?>... parameters) {

        // the helper state is always left again once the lookup is done
        if (SdkFlags.tryStartHelper()) {
            try {
                // getDeclaredMethod finds only methods declared on the class itself, not inherited
                // ones.
                Method method = this.mapper.getViewClass().getDeclaredMethod(name, parameters);
                return bindMethod(registry, method);
            } catch (NoSuchMethodException e) {
                ApptimizeLog.warning(TAG, strings[7] + name + strings[6] + this.mapper.getViewClass());
                // A missing method is logged and the binding is returned unchanged, so chained
                // calls continue.
                return this;
            } finally {
                SdkFlags.stopHelper();
            }
        } else {
            return this;
        }
    }

    @Override
    public String toString() {
        return name + strings[5] + sourceType;
    }

    /**
     * XORs each character with one of five keys chosen by index modulo 5, then interns the result.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private static final String TAG = ViewBinding.class.getSimpleName();
}
