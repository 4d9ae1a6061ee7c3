package welrirex.libs.snakeyaml.comments;

public enum CommentType {
    BLANK_LINE, //
    BLOCK, //
    IN_LINE
}
