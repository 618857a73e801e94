package org.brarimex.tm3.mt.translationservices.model;

/**
 * The service rejected the category; the connector reports it as TmCategoryException.
 */
public class CategoryException extends TranslationServiceException {

    private static final long serialVersionUID = 1L;

    public CategoryException(String message) {
        super(message);
    }
}
