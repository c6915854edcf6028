package app.convert;

//! A request converter.
public interface Converter {

    /**
     * Converts the given {@link Request} to its target type.
     *
     * @param request
     *            The request.
     * @return The converted value.
     */
    Object apply(final Request request);

}
