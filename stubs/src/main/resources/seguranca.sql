-- Stand-in (stubs/): banco SEGURANCA em H2 (MODE=MSSQLServer, esquema dbo), com as tabelas e
-- colunas que UsuarioDetailsServiceJDBC consulta (modos ds e jndi) e os dados de que o substituto
-- do serviço de segurança e SSO (norlano.stubs.SegurancaStub) também lê. Sistema 1 = exemplo.
drop all objects;
create schema dbo;

create table dbo.usuario (matricula int primary key, cpf varchar(11), nome varchar(100), login varchar(50), ativo bit);
create table dbo.perfil (id int primary key, nome varchar(100));
create table dbo.perfilUsuario (usuario_matricula int, perfil_id int);
create table dbo.permissao (id int primary key, nome varchar(100), nomeAntigo varchar(100), sistema_id int);
create table dbo.perfilPermissao (perfil_id int, permissao_id int);
-- vínculos do SSO (só do substituto): criados no login, consumidos uma vez pelo sistema cliente
create table dbo.vinculo (cv varchar(64) primary key, usuario varchar(50), cookieSSO varchar(64), dataCriacao timestamp, dataConsumo timestamp);

insert into dbo.permissao values (1, 'EXEMPLO_CONSULTAR', null, 1);
insert into dbo.permissao values (2, 'EXEMPLO_ADMINISTRAR', null, 1);
insert into dbo.permissao values (3, 'EXEMPLO_RELATORIO_MENSAL', null, 1);
insert into dbo.permissao values (4, 'OUTRO_ACESSAR', null, 2);

insert into dbo.perfil values (1, 'Consulta');
insert into dbo.perfil values (2, 'Administração');
insert into dbo.perfil values (3, 'Relatórios');
insert into dbo.perfil values (4, 'Outro sistema');
insert into dbo.perfilPermissao values (1, 1);
insert into dbo.perfilPermissao values (2, 1);
insert into dbo.perfilPermissao values (2, 2);
insert into dbo.perfilPermissao values (3, 1);
insert into dbo.perfilPermissao values (3, 3);
insert into dbo.perfilPermissao values (4, 4);

-- maria, joao e ana como em usuarios/*.xml do exemplo, pedro só tem acesso a outro sistema,
-- "duplicado" tem dois cadastros ativos; carlos está inativo
insert into dbo.usuario values (1001, '52998224725', 'Maria Souza', 'maria', 1);
insert into dbo.usuario values (1002, '11144477735', 'João Lima', 'joao', 1);
insert into dbo.usuario values (1003, '39053344705', 'Ana Reis', 'ana', 1);
insert into dbo.usuario values (1004, '24843803480', 'Pedro Alves', 'pedro', 1);
insert into dbo.usuario values (1005, '71428793860', 'Duplicado Um', 'duplicado', 1);
insert into dbo.usuario values (1006, '87748248800', 'Duplicado Dois', 'duplicado', 1);
insert into dbo.usuario values (1007, '46171783700', 'Carlos Dias', 'carlos', 0);
insert into dbo.perfilUsuario values (1001, 2);
insert into dbo.perfilUsuario values (1002, 1);
insert into dbo.perfilUsuario values (1003, 3);
insert into dbo.perfilUsuario values (1004, 4);
insert into dbo.perfilUsuario values (1005, 1);
insert into dbo.perfilUsuario values (1006, 1);
insert into dbo.perfilUsuario values (1007, 1);
