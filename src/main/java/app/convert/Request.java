package app.convert;

//! A request a {@link Converter} converts.
public class Request {
}
