package norlano.websupport.entity.hibernate;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * Mapeia um enum para a coluna inteira com o seu id. O enum, informado no parâmetro "clazz",
 * deve ter os métodos Integer getId() e static valueOf(Integer).
 * 
 */
public class EnumType implements UserType, ParameterizedType {

    private Class<?> clazz;
    private Method getId;
    private Method valueOf;

    @Override
    public void setParameterValues(Properties parameters) {
        String nome = parameters.getProperty("clazz");
        try {
            clazz = Class.forName(nome);
            getId = clazz.getMethod("getId");
            valueOf = clazz.getMethod("valueOf", Integer.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new HibernateException("Enum inválido para EnumType: " + nome, e);
        }
    }

    @Override
    public int[] sqlTypes() {
        return new int[] { Types.INTEGER };
    }

    @Override
    public Class returnedClass() {
        return clazz;
    }

    @Override
    public boolean equals(Object x, Object y) {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    /**
     * A null column gives valueOf(null), and an id the enum does not know is left to valueOf as
     * well (the enums answer null and INVALIDO).
     */
    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner) throws SQLException {
        int valor = rs.getInt(names[0]);
        Integer id = rs.wasNull() ? null : valor;
        try {
            return valueOf.invoke(null, id);
        } catch (ReflectiveOperationException e) {
            throw new HibernateException(e);
        }
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.INTEGER);
            return;
        }
        try {
            st.setObject(index, getId.invoke(value), Types.INTEGER);
        } catch (ReflectiveOperationException e) {
            throw new HibernateException(e);
        }
    }

    /**
     * Enums are immutable, so copies, cache entries and merges all reuse the same constant.
     */
    @Override
    public Object deepCopy(Object value) {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return original;
    }

}
