package app.shared.core.model;

/**
 * What a tag is attached to. Its code is what a tag stores as its category.
 */
public enum ProductCategory {
    KEY("Key"), WALLET("Wallet"), LAPTOP("Laptop"), SUITCASE("Suitcase"), SATCHEL("Satchel"), PET("Pet"),
    UMBRELLA("Umbrella"), CAMERA("Camera"), REMOTE("Remote"), TOY("Toy"), PASSPORT("Passport"), OTHERS("Others");

    private final String code;

    ProductCategory(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
